/* Stand-in for the iButton jQuery plugin, which no registry serves; written for this app from the
 * two calls that the on/off step makes (see StepController). .iButton() shows each checkbox as a
 * switch labelled with its metadata's labelOn while checked and labelOff while not; a tap toggles
 * the checkbox. .iButton("toggle", state) sets the checkbox to state. */
(function ($) {
	function show(box) {
		var labels = $(box).metadata();
		$(box).next(".ibutton").text(box.checked ? labels.labelOn : labels.labelOff)
			.toggleClass("ibutton-on", box.checked);
	}

	$.fn.iButton = function (command, state) {
		return this.each(function () {
			var box = this;
			if (command === "toggle") {
				box.checked = state;
			} else if (!$(box).next(".ibutton").length) {
				$(box).hide().after($("<span class='ibutton'></span>").on("click", function () {
					box.checked = !box.checked;
					show(box);
				}));
			}
			show(box);
		});
	};
})(jQuery);
