// Settings read by the reader's page scripts.
var MHEConfig = {
    glossaryFile: "glossary.xhtml",
    footnoteFile: "remarks.xhtml"
};
