/*
 * Shows one wizard step in a WebView and turns the page's navigations into wizard actions. After
 * setBox, attaching the view loads the box's own template or box.html from the language's asset
 * folder and fills it through placeControl, placeData, placeFields and placeVariables, in that
 * order. Any URL that is not http or https carries a command in its query. For cmd=next the client
 * stores a UserChoice, and maybe a UserVariable, in the WizardManager, then asks the NavController
 * for the next step. Web links and the browser command are handed to the NavController.
 */
package com.zenrevo.coltellinosvizzero.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

@SuppressLint("DefaultLocale")
public class StepController extends WebView {
	/**
	 * The step being shown; it must be set through setBox before the view is attached, because
	 * onAttachedToWindow, placeControl and the cmd=next handler all read it.
	 */
	private BLBox box = null;
	private AppDelegate app = null;
	
	public StepController(Context context) {
		super(context);
		this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// JavaScript is needed because every control placeControl inserts defines a doNext script,
		// and simulateNext calls it.
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setBuiltInZoomControls(true);
		this.getSettings().setSupportZoom(true);
		this.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){		
				// Returning true means the navigation was handled here, and returning false lets
				// the WebView load the URL itself. A scheme that java.net.URL has no handler for
				// throws MalformedURLException and ends in the false return at the bottom.
				try {
					URL curl = new URL(url);
					Logger.LogMessage("StepController", String.format("RelativePath:%s", url));
					Logger.LogMessage("StepController", String.format("Query:%s", curl.getQuery()));
					// A URL with any other scheme is read as a command, e.g. a query of
					// "cmd=next&param=a" gives command "next" and params ["a"].
					if (!url.startsWith("http://") && !url.startsWith("https://")){
						HashMap<String, Object> d = dictionaryFromQuery(curl.getQuery());
						String command = "";
						if (d.containsKey("cmd"))
							command = (String)d.get("cmd");
						if (command.equals("next")){
							Logger.LogMessage("StepController", String.format("We should show the next step and save our choices if any"));
							// param arrives already split on '|' by dictionaryFromQuery, so a
							// multi-choice answer "a|c" gives two entries.
							String [] params = (String[])d.get("param");
							if (params.length == 0)
								Logger.LogException("StepController", "Error: returned zero values as parameters. Something is wrong with the datasource.");
							// on/off switch: normalize the checkbox state to si/no
							if (box.boxType() == Common.BLBoxType_BLBoxTypeOnOff) {
								// Each value becomes "si" if it is "true" or "si", and "no"
								// otherwise, e.g. the checkbox state "false" becomes "no".
								for (int i=0; i<params.length; i++) {
									String param = params[i];
									if (param.equals("true") || param.equals("si"))
										param = "si";
									else
										param = "no";
									params[i] = param;
								}
							}
							// A box bound to a column needs a first value; when it is empty, false
							// is returned and nothing is recorded.
							if (!TextUtils.isEmpty(box.sqlField()) && TextUtils.isEmpty(params[0]))
								return false;
							// A calc box computes from a number; with none, the step stays as it is.
							if (box.boxType() == Common.BLBoxType_BLBoxTypeCalc) {
								try {
									// The parse only checks the input, e.g. "3.5" passes, while
									// "abc" or "" returns true so the step stays without recording
									// anything.
									Float.parseFloat(params[0]);
								} catch (NumberFormatException e) {
									return true;
								}
							}
							// A bound choice is keyed by the box's sqlField. Without one, it is
							// marked unbound and keyed by the box's variableName instead.
							UserChoice uc = new UserChoice();
							uc.boxId = box.boxId();
							uc.sqlField = box.sqlField();
							if (Common.isEmpty(uc.sqlField)) {
								uc.unbound = true;
								uc.sqlField = box.variableName();
							} else {
								uc.unbound = false;
							}
							uc.selectedValues = params;
							app.getWizardManager().addUserChoice(uc);
							// Only the first value is kept as the variable. For a calc box it is
							// replaced by box.calcResult of the typed number before being stored.
							if (!Common.isEmpty(box.variableName())) {
								UserVariable uv = new UserVariable();
								uv.name = box.variableName();
								uv.value = params[0];
								if (box.boxType() == Common.BLBoxType_BLBoxTypeCalc) {
									uv.value = box.calcResult(uv.value);
								}
								app.getWizardManager().addUserVariable(uv);
							}
							//here we call nextStep from the NavController
							app.getNavController().nextStep(box);	
						} else if (command.equals("browser")) {
							Logger.LogMessage("StepController", "We should open the browser now");
							// The first param is the target page or URL. It is opened with true as
							// the second argument, while web links below pass false.
							String [] params = (String[])d.get("param");
							if (params.length == 0) {
								Logger.LogMessage("StepController", "Error: returned zero values as parameters. We expect a parameter containing the URL or the local page.");
								return true;
							}
							String page =params[0];
							//here we call the open site from the NavController
							app.getNavController().openSiteString(page,true);
						} else {
							// Oooops should be a local page
							// we override urls if it's a pdf
							if (curl.getFile().toLowerCase().endsWith(".pdf")) {
								// A local PDF is not loaded directly; its URL is formatted into
								// Common.DOCS_GOOGLE_COM and that result is loaded in this same
								// view.
								String pdfurl = String.format(Common.DOCS_GOOGLE_COM, url);
								view.loadUrl(pdfurl);
							}else {
								view.loadUrl(url);
							}
						}
					} else {
						//here we call the open site from the NavController for an external page or website
						//we override urls if it's a pdf
						if (curl.getFile().toLowerCase().endsWith(".pdf")) {
							// An external PDF gets the same wrapping but opens through the
							// NavController, like any other web link.
							String pdfurl = String.format(Common.DOCS_GOOGLE_COM, url);
							app.getNavController().openSiteString(pdfurl,false);
						}else {
							app.getNavController().openSiteString(url,false);
						}
					}
					return true;					
				} catch (MalformedURLException e) {					
					Logger.LogException("StepController", String.format("URL error:%s", e.getMessage()));					
				}
				return false;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				Logger.LogException("StepController", String.format("%d | %s | %s", errorCode, description, failingUrl));
			}			
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// This runs after every finished load, including the template set by openHTML, so
				// the NavController can re-check the next step each time.
				app.getNavController().checkNextStep();
			}			
		});
		// app is assigned after the client is installed. The client's callbacks read the field
		// only when they fire.
		app = AppDelegate.getAppDelegate();
	}
	
	protected void onAttachedToWindow  () 
	{
        super.onAttachedToWindow();
        // The page is built only when a box is set. placeFields runs before placeVariables because
        // the "$NAME$" pattern would also match inside "$$NAME$$", e.g. "$$price$$" would become
        // "$" + value + "$".
        if (box != null) {
        	String htmlContent;
        	// html boxes bring their own template
        	if (box.boxType() == Common.BLBoxType_BLBoxTypeHTML)
        		htmlContent = loadHTML(box.htmlFile());
        	else
        		htmlContent = loadHTML("box.html");
        	htmlContent = placeControl(htmlContent);
        	htmlContent = placeData(htmlContent);
        	htmlContent = placeFields(htmlContent);
        	htmlContent = placeVariables(htmlContent);
        	Logger.LogMessage("StepController", String.format("%s", htmlContent));
        	openHTML(htmlContent);
        }
        // This runs even without a box. The Next button is disabled on the last step or when the
        // box asks to hide it.
        if (app.getWizardManager().isLastStep() || (box != null && box.hideNextButton()))
        	app.getNavController().disableNextButton();
	}
	
	protected void onDetachedFromWindow () 
	{
		super.onDetachedFromWindow();
	}

	public void setBox(BLBox newBox) {
		this.box = newBox;
	}

	public BLBox getBox() {
		return box;
	}
	
	/**
	 * Reads the file from the language subfolder of the assets, e.g. "en/box.html", decoding it
	 * with the platform's default charset. On an IOException it logs and returns "".
	 */
	private String stringWithContentsOfFile(String filename) {
		String s = "";
		try {
	        InputStream is = app.getAssets().open(String.format("%s/%s", app.getLanguage(), filename));
	        int size = is.available();
	        byte[] buffer = new byte[size];
	        is.read(buffer);
	        is.close();
	        s = new String(buffer);
		} catch (IOException e) {
			Logger.LogException("StepController", String.format("Filename:%s error:%s", filename, e.getMessage()));
		}
        return s;
	}

	public String loadHTML(String filename) {
		Logger.LogMessage("StepController", String.format("Filename:%s", filename));
		return stringWithContentsOfFile(filename);
	}

	public void openHTML(String content) {
		// The base URL is the language's asset folder, so relative references in the template,
		// such as jquery.min.js, resolve there.
		loadDataWithBaseURL(String.format("file:///android_asset/%s/", app.getLanguage()), content, "text/html", "utf-8", null);
	}
	
	/**
	 * Builds a map from a query string, e.g. "cmd=next&param=a%7Cb" gives {cmd:"next",
	 * param:["a","b"]}. A key without '=' maps to "", a repeated key keeps its last value, and a
	 * null query gives an empty map.
	 */
	public HashMap<String, Object> dictionaryFromQuery(String query) {
		HashMap<String, Object> d = new HashMap<String, Object>();
		if (query != null) {
			String[] params = query.split("\\&");
			for (String s : params) {
				// A pair without '=' gets "" as its value, e.g. "flag" maps to "flag" → "".
				String[] couple = s.split("\\=");
				if (couple.length < 2)
					couple = new String[] { couple[0], "" };
				if (couple[0].equals("param")) {
					try {
						//quickfix on plus char
						String val = couple[1];
						// URLDecoder turns '+' into a space, so it is first escaped as %2B, e.g.
						// "1+2" decodes to "1+2" and not "1 2".
						if (val.contains("+"))
							val = val.replace("+", "%2B");
						
						// param is stored as a String[] split on '|', while every other key is
						// stored as a single decoded String.
						d.put(couple[0], URLDecoder.decode(val, "UTF-8").split("\\|"));
					} catch (UnsupportedEncodingException e) {
						Logger.LogException("StepController", String.format("dictionaryFromQuery: %s", e.getMessage()));
					}
				} else {
					try {
						d.put(couple[0], URLDecoder.decode(couple[1], "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						Logger.LogException("StepController", String.format("dictionaryFromQuery: %s", e.getMessage()));
					}
				}
			}
		}
		return d;
	}

	public void simulateNext() {
		// This runs the doNext function defined by the control that placeControl inserted, as if
		// the page had triggered it.
		this.loadUrl("javascript:doNext();");
	}

	public void openSite(String urlSTR) {
		app.getNavController().openSiteString(urlSTR,false);
	}
	
	public String placeControl(String content) {
		// Builds the control for the box's type and puts it at the template's $$$control tag.
		// Every doNext sends doCmd('next', value). A box with a single list value, shown only with
		// multiple choice, or visible with no visible values, gets labels and sends the hidden
		// 'hid' value instead.
		String s = content;
		String repString = "";
		String formatString;
		if ((box.visible() == Common.BLBoxVisibility_BLBoxVisibilityVisibleOnlyWithMultipleChoice && box.numberOfListValues() == 1) || (box.visible() == Common.BLBoxVisibility_BLBoxVisibilityVisible && box.numberOfListValues() == 1 && box.numberOfVisibleListValues() == 0)) {
			formatString = "%s<script language=\"javascript\">function doNext() { doCmd('next',document.getElementById('hid').value); } </script>";
			repString = String.format(formatString, box.listValuesAsLabels());
		} else if (box.boxType() == Common.BLBoxType_BLBoxTypeCombo) {
			formatString = "<div class=\"box-combo\">\n<select name=\"menu\" id=\"menu\" style=\"width: 280px;\">%s</select><br /></div>" +
					"<script language=\"javascript\">function doNext() { doCmd('next',document.getElementById('menu').value); } </script>";
			String comboString = box.comboValues();
			repString = String.format(formatString, comboString);
		} else if (box.boxType() == Common.BLBoxType_BLBoxTypeSelect) {
			// Select and radio boxes send the checked radio's value, or '' when none is checked.
			formatString = "%s\n<script language=\"javascript\">function doNext() {\nvar els = document.getElementsByName('radio');\nvar value = '';\nfor(var n=0, len=els.length; n<len; n++){\nel = els[n];\n"+
		"if (el.checked == true) {\nvalue = el.value;\n}\n}\ndoCmd('next',value);\n}\n</script>";
			String radioString = box.radioValues();
			repString = String.format(formatString, radioString);
		} else if (box.boxType() == Common.BLBoxType_BLBoxTypeMultiChoice) {
			// The selected options are joined with '|', e.g. picking a and c sends "a|c", which
			// dictionaryFromQuery splits back into two params.
			formatString = "<div class=\"box-multi\"><select name=\"menu\" id=\"menu\" style=\"width: 280px;\" multiple>%s</select><br />\n</div>\n" +
					"<script language=\"javascript\">\nfunction doNext() {\nvar param = \"\";\nvar count = 0;\nvar i = 0;\nvar x = document.getElementById('menu');\n" +
								"for(i=0 ; i < x.length ; i++) {\nif(x.options[i].selected) {\n" +
								"//document.write(\"a:\"+x.options[i].value+\"<br />\");\n" +
								"param = param + x.options[i].value + \"|\";\n" +
								"//document.write(\"p:\"+param+\"<br />\");\n" +
								"count++;\n" +
								"}\n}\n" +
								"if (count > 0) {\n" +
								"param = param.substr(0, param.length-1);\n}\n" +
								"//document.write(\"param:\"+param+\"<br />\");\n" +
								"doCmd('next',param);\n}\n</script>";
			String comboString = box.comboValues();
			repString = String.format(formatString, comboString);
		} else if (box.boxType() == Common.BLBoxType_BLBoxTypeOnOff) {
			formatString = "<script type=\"text/javascript\" src=\"jquery.min.js\"></script>\n"+
"<script type=\"text/javascript\" src=\"jquery.ibutton.js\"></script>\n"+
"<script type=\"text/javascript\" src=\"jquery.metadata.js\"></script>\n"+
"<link type=\"text/css\" href=\"jquery.ibutton.css\" rel=\"stylesheet\" media=\"all\" />\n"+
"<div class=\"div-onoff\"><!--<label for =\"onoff\">%s</label>-->\n"+
"<input type=\"checkbox\" name=\"onoff\" id=\"onoff\" value=\"%s\" class=\"{labelOn: '%s', labelOff: '%s'}\" />\n"+
"</div>"+
"<script language=\"javascript\">function doNext() { doCmd('next',document.getElementById('onoff').checked); }</script>\n"+
"<script type=\"text/javascript\">\n"+
"$(document).ready(function (){\n"+
"$(\":checkbox\").iButton();$(\"#onoff\").iButton(\"toggle\", true);\n"+
"});\n"+
"</script>\n";
			// The arguments fill the label, the checkbox value "1" and the on and off labels.
			// doNext sends the checked state as true or false, which the click handler maps to
			// si/no.
			repString = String.format(formatString, box.caption(), "1", box.onValue(), box.offValue());
		} else if (box.boxType() == Common.BLBoxType_BLBoxTypeRadio) {
			formatString = "%s\n<script language=\"javascript\">function doNext() {\nvar els = document.getElementsByName('radio');\nvar value = '';\nfor(var n=0, len=els.length; n<len; n++){\nel = els[n];\n"+
		"if (el.checked == true) {\nvalue = el.value;\n}\n}\ndoCmd('next',value);\n}\n</script>";
			String radioString = box.radioValues();
			repString = String.format(formatString, radioString);
		} else if (box.boxType() == Common.BLBoxType_BLBoxTypeLink) {
			String scriptString = "";
			formatString = "%s%s";
			String listValues = box.listValuesAsLinks();
			// Link and HTML boxes get a doNext that sends an empty value only when the wizard has
			// children for this box. Any box type not matched here leaves repString as "", so the
			// tag is simply removed.
			if (app.getWizardManager().boxHasChildren(box))
				scriptString = "<script language=\"javascript\">function doNext() { doCmd('next',''); } </script>";
			repString = String.format(formatString, listValues, scriptString);
		} else if (box.boxType() == Common.BLBoxType_BLBoxTypeCalc) {
			repString = "<input type='text' name='calc' id='calc' value=''>"+
					"<script language=\"javascript\">function doNext() { doCmd('next',document.getElementById('calc').value); } </script>";
		} else if (box.boxType() == Common.BLBoxType_BLBoxTypeHTML) {
			if (app.getWizardManager().boxHasChildren(box))
				repString = "<script language=\"javascript\">function doNext() { doCmd('next',''); } </script>";
		}
		int i = content.indexOf("$$$control");
		// A missing tag is reported through app.showError. The content is still returned,
		// unchanged by the replace.
		if (i == -1)
			app.showError(String.format("Missing $$$control tag in template: %s", box.htmlFile()));
		s = content.replace("$$$control", repString);
		return s;
	}

	public String placeData(String content) {
		String s = content;
		String repString;
		// Each $$$ tag is replaced at every place it occurs with the box's text, e.g. $$$caption
		// with its caption.
		repString = box.caption();
		Logger.LogMessage("StepController", String.format("Caption:%s", repString));
		s = s.replace("$$$caption", repString);
		repString = box.description();
		Logger.LogMessage("StepController", String.format("Description:%s", repString));
		s = s.replace("$$$description", repString);
		repString = box.iconImage();
		Logger.LogMessage("StepController", String.format("IconImage:%s", repString));
		s = s.replace("$$$iconimage", repString);
		repString = box.layoutImage();
		Logger.LogMessage("StepController", String.format("LayoutImage:%s", repString));
		s = s.replace("$$$layoutimage", repString);
		return s;
	}

	public String placeFields(String content) {
		if (Common.isEmpty(content))
			return content;
		String s = content;
		// Only the first row of the product values is used, and with no rows the map stays empty.
		ArrayList<Object> values = app.getWizardManager().productValues();
		HashMap<String, Object> d = new HashMap<String, Object>();
		if (!values.isEmpty()) {
			d = (HashMap<String, Object>)values.get(0);
		}
		String wholeString, codeString, repString;		
		Pattern regex = Pattern.compile("\\$\\$([a-zA-Z0-9_]+)\\$\\$", Pattern.CASE_INSENSITIVE);
		Matcher matches = regex.matcher(content);
		while(matches.find())
		{
		   wholeString = matches.group();
		   codeString = matches.group(1);
		   // Each "$$NAME$$" becomes that column's value, or "" when the row has no such column,
		   // e.g. "$$price$$" with price "10" becomes "10". replace swaps every copy at once.
		   repString = (String)d.get(codeString);
		   if (repString != null)
			   s = s.replace(wholeString, repString);
		   else
			   s = s.replace(wholeString, "");			   
		}
		String match = s.toLowerCase();
		// The markup is parsed only when a showif or hideif tag is present. Otherwise the string
		// is returned as it is.
		if (match.contains("<showif") || match.contains("<hideif")) {
			// Scripts are read as data, so a '<' or '&' in their code is not taken for markup.
			Parser parser = Parser.xmlParser();
			parser.tagSet().valueOf("script", parser.defaultNamespace()).set(Tag.Data);
			Document doc = Jsoup.parse(s, "", parser);
			// A SHOWIF is unwrapped, keeping its children in place, when its comma-separated
			// values list the field's value, or lists "<null>" and the value is empty. For
			// example, values="a, b" with field value "b" keeps it. In every other case, including
			// a match with empty content, it is removed with its children.
			Elements showif_fields = doc.select("SHOWIF[field]");
			for (Element e : showif_fields) {
				String fieldString = e.attr("field");
				String valuesString = e.attr("values");
				String contentString = e.html();
				String realValue = (String)d.get(fieldString);
				String [] vals = valuesString.split(",");
				boolean bRemove = true;
				for (String v : vals) {
					v = v.trim();
					if (v.equals(realValue) || (v.equals("<null>") && Common.isEmpty(realValue))) {
						if (!Common.isEmpty(contentString)) {
							e.unwrap();
							bRemove = false;
						}
						break;
					}
				}
				if (bRemove) {
					e.empty();
					e.remove();
				}
			}
			
			// HIDEIF works the other way: a matching value removes the element with its children,
			// and otherwise the element is unwrapped.
			Elements hideif_fields = doc.select("HIDEIF[field]");
			for (Element e : hideif_fields) {
				String fieldString = e.attr("field");
				String valuesString = e.attr("values");
				String realValue = (String)d.get(fieldString);
				String [] vals = valuesString.split(",");
				boolean bUnwrap = true;
				for (String v : vals) {
					v = v.trim();
					if (v.equals(realValue) || (v.equals("<null>") && Common.isEmpty(realValue))) {
						e.empty();
						e.remove();
						bUnwrap = false;
						break;
					}
				}
				if (bUnwrap) {
					e.unwrap();
				}
			}
			
			// These two passes repeat the same rules but compare against the WizardManager's user
			// variable of that name rather than a product column.
			Elements showif_variables = doc.select("SHOWIF[variable]");
			for (Element e : showif_variables) {
				String fieldString = e.attr("variable");
				String valuesString = e.attr("values");
				String contentString = e.html();
				String realValue = AppDelegate.getAppDelegate().getWizardManager().userVariableValueWithName(fieldString);
				String [] vals = valuesString.split(",");
				boolean bRemove = true;
				for (String v : vals) {
					v = v.trim();
					if (v.equals(realValue) || (v.equals("<null>") && Common.isEmpty(realValue))) {
						if (!Common.isEmpty(contentString)) {
							e.unwrap();
							bRemove = false;
						}
						break;
					}
				}
				if (bRemove) {
					e.empty();
					e.remove();
				}
			}
			
			Elements hideif_variables = doc.select("HIDEIF[variable]");
			for (Element e : hideif_variables) {
				String fieldString = e.attr("variable");
				String valuesString = e.attr("values");
				String realValue = AppDelegate.getAppDelegate().getWizardManager().userVariableValueWithName(fieldString);
				String [] vals = valuesString.split(",");
				boolean bUnwrap = true;
				for (String v : vals) {
					v = v.trim();
					if (v.equals(realValue) || (v.equals("<null>") && Common.isEmpty(realValue))) {
						e.empty();
						e.remove();
						bUnwrap = false;
						break;
					}
				}
				if (bUnwrap) {
					e.unwrap();
				}
			}
			
			// The edited tree is written back as a string, and only then does placeVariables see
			// it.
			s = doc.outerHtml();
		}
		return s;
	}

	public String placeVariables(String content) {
		if (Common.isEmpty(content))
			return content;
		String s = content;
		String wholeString, codeString, repString;		
		Pattern regex = Pattern.compile("\\$([a-zA-Z0-9_]+)\\$", Pattern.CASE_INSENSITIVE);
		Matcher matches = regex.matcher(content);
		while(matches.find())
		{
		   wholeString = matches.group();
		   codeString = matches.group(1);
		   // Each "$NAME$" becomes the user variable of that name, e.g. "$qty$" with qty "4"
		   // becomes "4".
		   repString = app.getWizardManager().userVariableValueWithName(codeString);
		   s = s.replace(wholeString, repString);		   
		}
		return s;
	}


}
