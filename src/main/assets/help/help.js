// Scrolls to the section the app asks for (HelpActivity.getAnchor).
window.onload = function () {
	var anchor = window.Android ? Android.getAnchor() : null;
	var target = anchor ? document.getElementById(anchor) : null;
	if (target) {
		target.scrollIntoView();
	}
};
