/*
 * Builds JavaScript call expressions as strings from a function name and arguments, quoting and
 * escaping string arguments and writing any other argument through its toString. The nested
 * Functions class holds the names of page-side module functions to pass as the function name, plus
 * one complete script snippet.
 */
package com.landeto.ePubReader.android.utils;

public class JSUtils {
    /**
     * Example: buildJSCall("f", "a\"b", 3) yields f("a\"b",3), and with no parameters the result
     * is f(). A null parameter throws NullPointerException at toString.
     */
    public static String buildJSCall(String functionName, Object... parameters) {
        StringBuilder buf = new StringBuilder(functionName);

        buf.append("(");

        for (int index = 0; index < parameters.length; index++) {
            Object parameter = parameters[index];
            if (parameter instanceof String) {
                buf.append("\"");
                appendEscaped(buf, (String)parameter);
                buf.append("\"");
            } else {
                buf.append(parameter.toString());
            }

            // Adds a comma between arguments only, never after the last one.
            if (index != parameters.length - 1) {
                buf.append(",");
            }
        }

        buf.append(")");
        return buf.toString();
    }

    private static void appendEscaped(StringBuilder buf, String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': buf.append("\\\""); break;
                case '\'': buf.append("\\'"); break;
                case '\\': buf.append("\\\\"); break;
                case '\n': buf.append("\\n"); break;
                case '\r': buf.append("\\r"); break;
                case '\t': buf.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>') {
                        buf.append(String.format("\\u%04x", (int) c));
                    } else {
                        buf.append(c);
                    }
            }
        }
    }

    public static class Functions {
        public static final String ADD_AUDIO_HIGHLIGHT = "window.AudioSyncModule.addAudioHighlight";
        public static final String ASYNC_RETURN_RESPONSE = "asyncReturn.response";
        public static final String REMOVE_AUDIO_HIGHLIGHT = "window.AudioSyncModule.removeAudioHighlight";
        public static final String MAKE_ELEMENT_LISTEN_FOR_CLICK = "window.AudioSyncModule.makeElementListenForClick";
        public static final String CLEAR_AUDIO_ELEMENTS_OF_LISTENING = "window.AudioSyncModule.clearAllElementsOfListening";
        public static final String SET_SCALE_AND_OFFSET = "window.FixedLayoutModule.setScaleAndOffset";
        public static final String HIGHLIGHT_SEARCH_TERM = "window.SearchModule.highlightSearchTerm";
        /**
         * This is a complete statement rather than a function name, so it is not meant to be
         * wrapped by buildJSCall.
         */
        public static final String CLEAR_SELECTIONS = "" +
                "var selection = window.getSelection();" +
                "for(var i = 0; i < selection.rangeCount; i++) {" +
                    "selection.removeRange(selection.getRangeAt(i));" +
                "}";
        public static final String RESTORE_WIDGET_DATA = "window.WidgetStateModule.restoreWidgetData";
        public static final String RESEND_WIDGET_DATA = "window.WidgetStateModule.resendWidgetData";
        public static final String UPDATE_ANNOTATIONS = "window.AnnotationModule.updateAnnotations";
        public static final String CONTEXT_MENU_DISMISSED = "window.AnnotationModule.contextMenuDismissed";
    }
}
