/*
 * Checks the I18n string tables: English fallback when a language lacks an entry, out-of-range
 * message ids and language codes, right-to-left detection, placeholder filling, and mapping a
 * locale string to a language code. The selected language is global static state, so the @After
 * hook resets it to English for whichever test runs next.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class I18nTest {

    @After
    public void english() {
        // The language is static and shared with every other test in the same JVM, so leaving
        // German or Arabic selected would change the strings they expect.
        I18n.set(I18n.EN);
    }

    @Test
    public void missingTranslationsFallBackToEnglish() {
        I18n.set(I18n.DE);
        assertEquals("Beenden", I18n.t(I18n.M_EXIT));
        assertEquals("Home (popular)", I18n.t(I18n.M_HOME));    // past the German table
        I18n.set(I18n.VI);
        // Vietnamese has no text for this key, so the English entry is returned.
        assertEquals("Open in browser", I18n.t(I18n.C_OPEN_BROWSER));
        // An id past every table gives the empty string rather than an exception.
        assertEquals("", I18n.t(500));
        I18n.set(42);                                  // no such language
        // An unknown code selects English rather than keeping Vietnamese, the language set just
        // before.
        assertEquals(I18n.EN, I18n.current());
        assertEquals("", I18n.t(-1));
        I18n.set(I18n.AR);
        // Arabic is the right-to-left case.
        assertTrue(I18n.isRtl());
    }

    @Test
    public void placeholdersAreFilledInOrder() {
        // Arguments fill the placeholders in the order given: one argument, one slot.
        assertEquals("HTTP Error: 404", I18n.t(I18n.G_HTTP_ERR, "404"));
        assertEquals("Saving 1/3", I18n.t(I18n.D_SAVING, "1", "3"));
        // Three placeholders, with the folder placed after a newline in the template.
        assertEquals("Saved 2 of 3 images to:\nc/Pics/", I18n.t(I18n.D_DONE, "2", "3", "c/Pics/"));
        I18n.set(I18n.DE);
        // The German template takes the same three arguments in the same order, even though its
        // wording is arranged differently.
        assertEquals("2 von 3 Bildern gespeichert in:\nc/", I18n.t(I18n.D_DONE, "2", "3", "c/"));
    }

    @Test
    public void localePicksTheLanguage() {
        assertEquals(I18n.RU, I18n.fromLocale("ru_RU"));
        // Only the language part before '_' or '-' counts, and case is ignored, so "DE-at" gives
        // German.
        assertEquals(I18n.DE, I18n.fromLocale("DE-at"));
        // Both the older code "in" and the current "id" map to Indonesian.
        assertEquals(I18n.ID, I18n.fromLocale("in"));
        assertEquals(I18n.ID, I18n.fromLocale("id-ID"));
        // A language with no table, a one-letter string and null all fall back to English.
        assertEquals(I18n.EN, I18n.fromLocale("pt-BR"));
        assertEquals(I18n.EN, I18n.fromLocale("d"));
        assertEquals(I18n.EN, I18n.fromLocale(null));
    }
}
