// German (Deutsch).
final class LangDe {
    /**
     * Returns the German interface texts as one array where a string's position is its key, so
     * index n here must mean the same thing as index n in every other language's array. The inline
     * markers give the index of the first string on each line. They jump from 31 to 34 and from 35
     * to 38 because one line there holds three consecutive options, and from 42 to 44 because Ja
     * and Nein share a line.
     */
    static String[] data() {
        // A new array is built on every call, so a caller that changes an entry does not alter
        // what the next call returns. This array ends at index 76, 77 entries in all. Placeholders
        // keep the English order: index 72 puts {0}, {1} and then {2} before the folder line
        // break. Active Canvas and Off Canvas stay in English, as in the other arrays.
        return new String[] {
/*0*/        "RetroReddit-Menü",
/*1*/        "Subreddits",
/*2*/        "Subreddit suchen",
/*3*/        "Benutzer suchen",
/*4*/        "Reddit-Link öffnen",
/*5*/        "Einstellungen",
/*6*/        "Speicher/Cache leeren",
/*7*/        "Über & Info",
/*8*/        "Beenden",
/*9*/        "Zurück",
/*10*/       "Suchen",
/*11*/       "Öffnen",
/*12*/       "Speichern",
/*13*/       "Menü",
/*14*/       "Aktualisieren",
/*15*/       "URL kopieren",
/*16*/       "Bilder speichern",
/*17*/       "Weiter",
/*18*/       "Abbrechen",
/*19*/       "Hier speichern",
/*20*/       "Neuer Ordner",
/*21*/       "Erstellen",
/*22*/       "Gruppe nach Wort suchen:",
/*23*/       "Benutzernamen eingeben:",
/*24*/       "URL einfügen:",
/*25*/       "Ordnername:",
/*26*/       "Sprache",
/*27*/       "Canvas-Modus",
/*28*/       "Active Canvas",
/*29*/       "Off Canvas",
/*30*/       "Schriftgröße",
/*31*/       "Klein", "Mittel", "Groß",
/*34*/       "Designfarbe",
/*35*/       "Weiß", "Schwarz", "Blau",
/*38*/       "Bildoptimierung",
/*39*/       "Skalierung 100x100",
/*40*/       "Skalierung 50x50",
/*41*/       "Bilder laden",
/*42*/       "Ja", "Nein",
/*44*/       "Kommentare anzeigen",
/*45*/       "Cache",
/*46*/       "Cache und Speicher der App wurden geleert.",
/*47*/       "Seite {0} wird geladen...",
/*48*/       "Daten werden gelesen...",
/*49*/       "HTTP-Fehler: {0}",
/*50*/       "Speicher voll. Bilder deaktivieren oder Off Canvas nutzen.",
/*51*/       "Netzwerkfehler.",
/*52*/       "Keine lesbaren Daten gefunden.",
/*53*/       "<- Vorherige Seite",
/*54*/       "Nächste Seite ->",
/*55*/       "Nächsten Teil des Beitrags laden",
/*56*/       "Fehler",
/*57*/       "Netzwerkverbindung fehlgeschlagen.",
/*58*/       "[Link/Benutzer]",
/*59*/       "Kommentare",
/*60*/       "<- Vorherige Kommentare",
/*61*/       "Weitere Kommentare ->",
/*62*/       "Nächste Kommentare laden",
/*63*/       "Inoffizielle Anpassung für Retro-Computer.\nIdeen von Lena Varga, erstellt von Claude AI Sonnet 5.5",
/*64*/       "Bilder werden gesucht...",
/*65*/       "Keine Bilder in diesem Beitrag gefunden.",
/*66*/       "Bilder zum Speichern wählen",
/*67*/       "Ordner wählen",
/*68*/       "Speicher wählen",
/*69*/       ".. (nach oben)",
/*70*/       "Fotoordner",
/*71*/       "Speichere {0}/{1}",
/*72*/       "{0} von {1} Bildern gespeichert in:\n{2}",
/*73*/       "Dateizugriff ist auf diesem Gerät nicht verfügbar.",
/*74*/       "In diesen Ordner kann nicht geschrieben werden. Bitte anderen wählen.",
/*75*/       "Abgebrochen.",
/*76*/       "Ordner konnte nicht erstellt werden."
        };
    }
}
