/*
 * Checks two pure mappings without opening a book: highlight colour names to colour resources
 * through ViewUtils.HighlightColors, and the spelling-out of characters in database keys through
 * FirebaseContext.sanitizePathValue.
 */
package com.landeto.ePubReader.android.annotations;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.models.FirebaseContext;
import com.landeto.ePubReader.android.utils.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules the annotation jobs rest on: the four highlight colours and the database's key rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnnotationRulesTest {

    @Test
    public void highlightColourNamesMapToTheirColours() {
        assertEquals(R.color.highlight_yellow, ViewUtils.HighlightColors.toResourceId("yellow-highlight"));
        assertEquals(R.color.highlight_green, ViewUtils.HighlightColors.toResourceId("green-highlight"));
        assertEquals(R.color.highlight_blue, ViewUtils.HighlightColors.toResourceId("blue-highlight"));
        assertEquals(R.color.highlight_pink, ViewUtils.HighlightColors.toResourceId("pink-highlight"));
        // A null colour name falls back to the yellow resource.
        assertEquals(R.color.highlight_yellow, ViewUtils.HighlightColors.toResourceId(null));
    }

    @Test
    public void charactersTheDatabaseRefusesInKeysAreSpelledOut() {
        // Each of the characters . / # $ [ ] becomes a word between @@ markers, and all other
        // characters stay as they are. An empty input stays empty.
        assertEquals("isbn@@period@@978@@forward-slash@@1@@hash@@2@@dollar-sign@@@@open-bracket@@3@@close-bracket@@",
                FirebaseContext.sanitizePathValue("isbn.978/1#2$[3]"));
        assertEquals("", FirebaseContext.sanitizePathValue(""));
    }
}
