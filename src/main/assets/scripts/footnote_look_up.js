// Runs in a footnote popover: hands the entry with the given id to the popover bridge.
var Footnote = {
    getFootnoteEntryHTML: function (id) {
        var entry = document.getElementById(id);
        scriptLoadedListener.onPopoverHtmlLoaded(entry ? entry.outerHTML : "");
    }
};
scriptLoadedListener.onReady("footnote");
