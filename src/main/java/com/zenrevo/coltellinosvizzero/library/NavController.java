/*
 * Runs a step-by-step wizard in which each step is a StepController view stacked in a ViewFlipper,
 * while the steps list mirrors that stack so its last entry is the shown step. The back, next,
 * home, info and send buttons drive the wizard manager held by the AppDelegate. The controller
 * then adds or removes views, slides them in or out, and recomputes which buttons are enabled from
 * the manager's currentBox. Boxes that canSkipStep accepts are passed through automatically:
 * forward via checkNextStep and backward via checkForPrev. The options menu lists the configured
 * languages and, after a confirmation dialog, hands the choice to the AppDelegate.
 */
package com.zenrevo.coltellinosvizzero.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class NavController extends Activity {
	private AppDelegate app;
	/**
	 * Parallel to the children of view in the same order; every add or remove on one must be
	 * matched on the other, or lastStep and currentStepController will point at the wrong step.
	 */
	private ArrayList<StepController> steps;
	private ViewFlipper view;
	private TextView labelTitle;
	
	private ImageButton nextItem;
	private ImageButton prevItem;
	private ImageButton composeItem;
	private ImageButton homeItem;
	private ImageButton infoItem;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        app = (AppDelegate)this.getApplicationContext();
        // Registers this activity with the application object before any layout or wizard work
        // starts.
        app.setNavController(this);
        
        // Set interface language
        app.setInterfaceLanguage();
                
        // Must come before setContentView; Android rejects window features requested after content
        // has been added.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.main);
        
        Logger.LogMessage("NavController","onCreate");
    	
    	steps = new ArrayList<StepController>();
    	
    	// back
    	prevItem = (ImageButton)findViewById(R.id.ibBack);
    	// The wizard opens on its starting step, so there is nothing to go back to; home is
    	// disabled for the same reason.
    	prevItem.setEnabled(false);
    	prevItem.setOnClickListener( new ImageButton.OnClickListener() {
            public void onClick(View v) { 
            	doPrevStep();	
            }
        });
    	
    	// next
    	nextItem = (ImageButton)findViewById(R.id.ibNext);
    	nextItem.setOnClickListener( new ImageButton.OnClickListener() {
            public void onClick(View v) {
            	doNextStep();
            }
        });
    	
    	// home
    	homeItem = (ImageButton)findViewById(R.id.ibHome);
    	homeItem.setEnabled(false);
    	homeItem.setOnClickListener( new ImageButton.OnClickListener() {
            public void onClick(View v) {
            	doFirstStep();
            }
        });
    	
    	//info    	
    	infoItem = (ImageButton)findViewById(R.id.ibInfo);
    	infoItem.setOnClickListener( new ImageButton.OnClickListener() {
            public void onClick(View v) { 
            	doShowInfo();
            }
        });
    	
    	// compose
    	composeItem = (ImageButton)findViewById(R.id.ibSend);
    	// Hidden until a result box is reached; showHideComposeMail toggles it after every move.
    	composeItem.setVisibility(View.INVISIBLE);
    	composeItem.setOnClickListener( new ImageButton.OnClickListener() {
            public void onClick(View v) { 
            	composerMail();
            }
        });
    	
    	// title label
        labelTitle = (TextView) findViewById(R.id.tvInfo);

        //view
        view = (ViewFlipper)findViewById(R.id.view);
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        
        //first step
    	showStartingStep();
    	
    }
        
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        // The hardware Back key exits the app through UIHelper instead of stepping back in the
        // wizard, and returning true consumes the event; all other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {    
        	UIHelper.killApp(true);
        } else
        	consumed = super.onKeyDown(keyCode, event);
        return consumed;
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	// supported languages
		String[] languages = getResources().getStringArray(R.array.supported_languages);
		
		// Item ids 1 to 7 must match the cases in onOptionsItemSelected. A code in the array with
		// no branch here gets no item, and a repeated code adds its item twice.
		for (String language : languages) {
			if (language.equals(AppDelegate.ITALIAN_LANGUAGE)) { menu.add(Menu.NONE, 1, 1, R.string.Italian); }	
			if (language.equals(AppDelegate.ENGLISH_LANGUAGE)) { menu.add(Menu.NONE, 2, 2, R.string.English); }	
			if (language.equals(AppDelegate.GERMAN_LANGUAGE)) { menu.add(Menu.NONE, 3, 3, R.string.German); }	
			if (language.equals(AppDelegate.SPANISH_LANGUAGE)) { menu.add(Menu.NONE, 4, 4, R.string.Spanish); }	
			if (language.equals(AppDelegate.SWEDISH_LANGUAGE)) { menu.add(Menu.NONE, 5, 5, R.string.Swedish); }	
			if (language.equals(AppDelegate.RUSSIAN_LANGUAGE)) { menu.add(Menu.NONE, 6, 6, R.string.Russian); }	
			if (language.equals(AppDelegate.FRENCH_LANGUAGE)) { menu.add(Menu.NONE, 7, 7, R.string.French); }	
	    }

		return super.onCreateOptionsMenu(menu);
    }
    
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {
    	// get actual language
    	String language = app.getLanguage();
    	  
        // Handle item selection  
        switch (item.getItemId()) {  
        case 1:  
        	Logger.LogMessage("NavController", "Item selection: ITALIAN");
        	// Picking the language already in use does nothing; any other choice goes through the
        	// confirmation dialog.
        	if (!language.equals(AppDelegate.ITALIAN_LANGUAGE)) {
            	confirmLanguage(AppDelegate.ITALIAN_LANGUAGE);
            }
            break;  
        case 2:  
        	Logger.LogMessage("NavController", "Item selection: ENGLISH");
        	if (!language.equals(AppDelegate.ENGLISH_LANGUAGE)) {
            	confirmLanguage(AppDelegate.ENGLISH_LANGUAGE);
            }
            break; 
        case 3:  
        	Logger.LogMessage("NavController", "Item selection: GERMAN");
            if (!language.equals(AppDelegate.GERMAN_LANGUAGE)) {
            	confirmLanguage(AppDelegate.GERMAN_LANGUAGE);
            }
            break; 
        case 4:  
        	Logger.LogMessage("NavController", "Item selection: SPANISH");
            if (!language.equals(AppDelegate.SPANISH_LANGUAGE)) {
            	confirmLanguage(AppDelegate.SPANISH_LANGUAGE);
            }
            break; 
        case 5:  
        	Logger.LogMessage("NavController", "Item selection: SWEDISH");
            if (!language.equals(AppDelegate.SWEDISH_LANGUAGE)) {
            	confirmLanguage(AppDelegate.SWEDISH_LANGUAGE);
            }
            break;
        case 6:  
        	Logger.LogMessage("NavController", "Item selection: RUSSIAN");
            if (!language.equals(AppDelegate.RUSSIAN_LANGUAGE)) {
            	confirmLanguage(AppDelegate.RUSSIAN_LANGUAGE);
            }
            break;
        case 7:  
        	Logger.LogMessage("NavController", "Item selection: FRENCH");
            if (!language.equals(AppDelegate.FRENCH_LANGUAGE)) {
            	confirmLanguage(AppDelegate.FRENCH_LANGUAGE);
            }
            break; 
        }  
        
    	return true;  
    }
	
    private void confirmLanguage(final String language) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// Not cancelable, so the dialog closes only via yes or no, and only yes calls
    	// setConfigLanguage.
    	builder.setMessage(R.string.confirmLanguage)
    	       .setCancelable(false)
    	       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   app.setConfigLanguage(language);
    	           }
    	       })
    	       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.dismiss();
    	           }
    	       });
  
    	AlertDialog alert = builder.create();    	
    	alert.show();
    }
   
    
    // #####################################
    // Flow wizard
    // #####################################
    
	public void nextStep() {
    	// Lets the shown step decide what advancing means by simulating its own next action; with
    	// no steps it does nothing.
    	StepController step = lastStep();
    	if (step != null)
    		step.simulateNext();
	}
    
    /**
     * ShowStartingStep
     */
    public void showStartingStep() {
    	// The starting step becomes the first child of both the list and the flipper, and is shown
    	// without any transition.
    	StepController step = app.getWizardManager().stepControllerForStartingBox();
		steps.add(step);
		view.addView(step);	

		// setText
        setInfoNewView();
    }
    
	/**
	 * NextStep
	 * 
	 * @param b - BlBox
     */
    public void nextStep(BLBox b) {
		
    	// Both arrows are disabled first and are re-enabled only by the transition methods. When
    	// the manager has no next box they stay disabled and info is turned off too.
    	prevItem.setEnabled(false);
    	nextItem.setEnabled(false);
    	
    	StepController step = app.getWizardManager().stepControllerForNextBox();
		if (step != null) {
			steps.add(step);
			// A skippable box is added without animation, so passing through it is not seen.
			if (canSkipStep(app.getWizardManager().currentBox))
				nextStepWithoutAnimation(step);
			else
				nextStepWithAnimation(step);
		} else {
			infoItem.setEnabled(false);
		}
	}
    
    // #####################################
    // Basic transitions for slide
    // #####################################
    private Animation inFromRightAnimation(long duration) {
    	 // Slides horizontally from one parent width to the right (+1.0) to its resting place
    	 // (0.0); with 250 ms the new step enters from the right edge in a quarter second.
    	 Animation inFromRight = new TranslateAnimation(
    	 Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
    	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    	 );
    	 inFromRight.setDuration(duration);
    	 inFromRight.setInterpolator(new AccelerateInterpolator());
    	 return inFromRight;
    }

    private Animation outToLeftAnimation(long duration) {
    	 Animation outtoLeft = new TranslateAnimation(
    	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
    	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    	 );
    	 outtoLeft.setDuration(duration);
    	 outtoLeft.setInterpolator(new AccelerateInterpolator());
    	 return outtoLeft;
    } 
    
 // From left to right (back)
    private Animation inFromLeftAnimation(long duration) {
    	Animation inFromLeft = new TranslateAnimation(
    	 Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
    	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    	 );
    	 inFromLeft.setDuration(duration);
    	 inFromLeft.setInterpolator(new AccelerateInterpolator());
    	 return inFromLeft;
    }

     
    private Animation outToRightAnimation(long duration) {
    	 Animation outtoRight = new TranslateAnimation(
    	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
    	 Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    	 );
    	 outtoRight.setDuration(duration);
    	 outtoRight.setInterpolator(new AccelerateInterpolator());
    	 return outtoRight;
    }
    
    /**
     * Appends the step as the flipper's last child and moves to it. Next is re-enabled only when
     * the manager is not on its last step and the box does not hide the button.
     */
    public void nextStepWithAnimation(StepController step) {
    	
    	view.setInAnimation(inFromRightAnimation(250));
    	view.setOutAnimation(outToLeftAnimation(250));
		view.addView(step);
		view.showNext();
		prevItem.setEnabled(true);
		if (!app.getWizardManager().isLastStep() && !app.getWizardManager().currentBox.hideNextButton())
			nextItem.setEnabled(true);
	
		showHideComposeMail();
		homeItem.setEnabled(true);
		
		// setText
        setInfoNewView();
    }
    
    /**
     * Zero-length animations and a 0 by 0 layout size make the skipped step switch in instantly
     * and take no visible space. The background is set to white behind it.
     */
    public void nextStepWithoutAnimation(StepController step) {
		
    	view.setInAnimation(inFromRightAnimation(0));
    	view.setOutAnimation(outToLeftAnimation(0));
		view.addView(step, 0, 0);
		view.setBackgroundColor(Color.WHITE);
		view.showNext();
		homeItem.setEnabled(true);
		prevItem.setEnabled(true);
		if (!app.getWizardManager().isLastStep() && !app.getWizardManager().currentBox.hideNextButton())
			nextItem.setEnabled(true);
	
		showHideComposeMail();
		
		// setText
        setInfoNewView();
    }
    

    /**
     * prevStep
     */
	public void doPrevStep() {
		prevStep();
	}
    
    private void prevStep() {
    	
    	StepController stepOld = lastStep();
    	if (stepOld != null && canSkipStep(stepOld.getBox())) {
    	}
    	
    	prevItem.setEnabled(false);
    	nextItem.setEnabled(false);
    	
    	// The manager is rewound before the view stack is popped, so the currentBox checks below
    	// already refer to the step being returned to.
    	app.getWizardManager().stepBack();
    	
    	StepController step = lastStep();

        view.setInAnimation(inFromLeftAnimation(250));
    	view.setOutAnimation(outToRightAnimation(250));
		// The flipper first displays the previous child, then the old child is removed from it and
		// dropped from steps, keeping both stacks the same length.
		view.showPrevious();
		view.removeView(step);
		steps.remove(steps.size() - 1);
		// On the starting step, back, next and home are all disabled.
		if (app.getWizardManager().isStartingStep()) {
			prevItem.setEnabled(false);
			nextItem.setEnabled(false);
			homeItem.setEnabled(false);
		} else {
			prevItem.setEnabled(true);
		} if (!app.getWizardManager().currentBox.hideNextButton() ) {
			nextItem.setEnabled(true);
		}
		showHideComposeMail();
		
		// check for prev
		checkForPrev();
		
		// setText
		if (!canSkipStep(app.getWizardManager().currentBox))
			setInfoNewView();
    }
    
    /**
     * DoNextStep
     */
    
    public void doNextStep() {
    	nextStep();
    }
    
    /**
     * DoFirstStep
     */
    
    private void firstStep() {
        // Rewinds the manager first, then pops views until only the starting step is left; with 4
        // steps the loop runs 3 times, showing the previous child before each removal.
        app.getWizardManager().stepToStart();
        
        StepController step = lastStep();
        while (steps.size() > 1) {
        	StepController s = lastStep();
    		        
            view.setInAnimation(inFromLeftAnimation(250));
        	view.setOutAnimation(outToRightAnimation(250));
    		view.showPrevious();
    		view.removeView(s);
    		steps.remove(steps.size() - 1);
        }
        view.removeView(step);

    	// The manager is expected to report the starting step after stepToStart, which disables
    	// back and home again.
    	if (app.getWizardManager().isStartingStep()) {
			prevItem.setEnabled(false);
			homeItem.setEnabled(false);
		}
    	if (!app.getWizardManager().currentBox.hideNextButton() ) {
			nextItem.setEnabled(true);
		}
		showHideComposeMail();
    }
    
    public void doFirstStep() {
    	firstStep();
		
		// setText
        setInfoNewView();
    }
    
    public void doShowInfo() {
    	
    	// show info
    	Intent i = new Intent(this, Browser.class);
		// Title and url are sent empty; the "info" action and the box_ extras carry the current
		// box's caption, description, images and help instead.
		i.putExtra("title", "");
		i.putExtra("url", "");
		i.putExtra("action", "info");
		i.putExtra("box_caption", app.getWizardManager().currentBox.caption());
		i.putExtra("box_description", app.getWizardManager().currentBox.description());
		i.putExtra("box_iconimage", app.getWizardManager().currentBox.iconImage());
		i.putExtra("box_layoutimage", app.getWizardManager().currentBox.layoutImage());
		i.putExtra("box_help", app.getWizardManager().currentBox.help());
   	    startActivity(i);
    }
    
    public void openSite() {
		Intent i = new Intent(this, Browser.class);
		i.putExtra("title", "ABOUT US");
		i.putExtra("url", String.format("file:///android_asset/%s/home.html", app.getLanguage()));
   	    startActivity(i);
    }
    
    public void openSiteString(String str, boolean local) {
		Intent i = new Intent(this, Browser.class);
		i.putExtra("title", "");
		// Local names are resolved inside the language folder of the assets, while anything else
		// is passed on unchanged as a full URL.
		if (local)
			i.putExtra("url", String.format("file:///android_asset/%s/%s", app.getLanguage(), str));
		else
			i.putExtra("url", str);
	    startActivity(i);
    }
    
    private void setInfoNewView() {
		// Called after every transition so the title and the info button always reflect the
		// manager's currentBox.
		BLBox b = app.getWizardManager().currentBox;
		String caption = b.caption();
		setTitleNav(caption);
		
		// help text of box
		String helpTXT = b.help();
		
		// info button only when there is help
    	if (Common.isEmpty(helpTXT))
    		infoItem.setEnabled(false);
    	else
    		infoItem.setEnabled(true);
    }

    private void showHideComposeMail() {
    	// compose mail
    	if (app.getWizardManager().currentBox.isResult()) 
			composeItem.setVisibility(View.VISIBLE);
		else
			composeItem.setVisibility(View.INVISIBLE);
    }
    
    public void composerMail(){
    	
    	// mail
    	Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
    	sendIntent.setType("plain/text");
    	sendIntent.putExtra(Intent.EXTRA_TEXT, textMail());
    	
    	// Wraps the send intent in a chooser, so the user picks which app sends the text built by
    	// textMail.
    	startActivity(Intent.createChooser(sendIntent, "Send Mail"));

    }
    
    public StepController currentStepController() {
		// Unlike lastStep, this throws IndexOutOfBoundsException when steps is empty.
		return steps.get(steps.size() - 1);
    }
    
    public void checkNextStep() {
    	Logger.LogMessage("NavController", String.format("currentBox.visible %d", app.getWizardManager().currentBox.visible()));
		Logger.LogMessage("NavController", String.format("currentBox.numberOfListValues %d", app.getWizardManager().currentBox.numberOfListValues()));
    	
    	// skip the step?
    	if(canSkipStep(app.getWizardManager().currentBox)) {
    		Logger.LogMessage("NavController", String.format("We can skip this step (boxId:%d)", app.getWizardManager().currentBox.boxId()));
    		nextStep();
    	}
    }
    
    
    private void setTitleNav(String title) {
    	labelTitle.setText(title);
    }

    private StepController lastStep() {
    	// Returns null instead of throwing on an empty list, which lets nextStep, prevStep and
    	// checkForPrev guard against it.
    	return steps.size() > 0 ? steps.get(steps.size() - 1) : null;
    }
    
    
    public boolean canSkipStep(BLBox b) {
    	
    	// The three tests below are independent, and any one of them is enough to skip. For
    	// example, a selection box with 3 values fails the second test because it has more than 1
    	// value, but if none of the 3 is visible the third test still returns true.
    	boolean skip = false;
    	Logger.LogMessage("NavController", String.format("List Values for box %d - All:%d Visible:%d", b.boxId(), b.numberOfListValues(),b.numberOfVisibleListValues()));
    	
    	// the box has BLBoxVisibilityAlwaysHidden
    	if (b.visible() == Common.BLBoxVisibility_BLBoxVisibilityAlwaysHidden) { 
    		skip = true;
    		Logger.LogMessage("NavController", "We skip because the box has BLBoxVisibilityAlwaysHidden");
    	}
    	
    	// the box has 0 or 1 values, is a selection step and has BLBoxVisibilityVisibleOnlyWithMultipleChoice
    	if (b.numberOfListValues()<=1 && b.isUserSelectionBox() && b.visible() == Common.BLBoxVisibility_BLBoxVisibilityVisibleOnlyWithMultipleChoice) {
    		skip = true;
    		Logger.LogMessage("NavController", "We skip because the box has 0 or 1 values, is a selection step and has BLBoxVisibilityVisibleOnlyWithMultipleChoice");
    	}
    	
    	// the box has 0 visible values and is a selection step    	
    	if (b.numberOfVisibleListValues()== 0 && b.isUserSelectionBox()) { 
    		skip = true;
    		Logger.LogMessage("NavController", "We skip because the box has 0 visible values and is a selection step");
    	}
    	
        return skip;
    }
    
    private void checkForPrev() {
    	StepController step = lastStep();
		if (step != null && canSkipStep(step.getBox()))
			prevStep();
    }
    
    public void disableNextButton() {
    	// Only next is turned off; the other buttons keep their state.
    	nextItem.setEnabled(false);
    }
    
    public String textMail() {

		// With no current box the mail body is an empty string.
		BLBox box = app.getWizardManager().currentBox;
		String htmlContent = "";
		if (box != null) {			
			// The mail.txt template is loaded through the shown step and then filled with data,
			// fields and variables in that order, each pass working on the previous result.
			htmlContent = currentStepController().loadHTML("mail.txt");
			htmlContent = currentStepController().placeData(htmlContent);
	        htmlContent = currentStepController().placeFields(htmlContent);
	        htmlContent = currentStepController().placeVariables(htmlContent);
		}
		return htmlContent;
	}

}
