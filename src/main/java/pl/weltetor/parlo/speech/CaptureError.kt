package pl.weltetor.parlo.speech

/**
 * Every way mic speech capture can fail, with the Polish message shown to the
 * user.
 */
enum class CaptureError(val messagePl: String) {
    /**
     * In judgeAttempt, NO_SPEECH, BUSY and OTHER are judged silent, and MODE_SWITCHED gives a
     * retry.
     */
    NO_SPEECH("Nie wykryto mowy."),
    /**
     * NOT_ALLOWED through UNSUPPORTED reach the else branch of judgeAttempt, so they stop capture.
     */
    NOT_ALLOWED("Brak dost\u0119pu do mikrofonu. Zezw\u00f3l na mikrofon w ustawieniach aplikacji."),
    NETWORK("Rozpoznawanie mowy wymaga po\u0142\u0105czenia z internetem albo pobranego pakietu j\u0119zyka w\u0142oskiego."),
    LANGUAGE("Brak w\u0142oskiego w us\u0142udze rozpoznawania mowy. Pobierz j\u0119zyk w\u0142oski w ustawieniach Google \u2192 Rozpoznawanie mowy."),
    UNSUPPORTED("Na tym telefonie nie ma us\u0142ugi rozpoznawania mowy (np. aplikacji Google)."),
    BUSY("Rozpoznawanie mowy jest zaj\u0119te. Spr\u00f3buj za chwil\u0119."),

    /** The phone wouldn't take the shared recording and the mode was switched;
     * the attempt is answered with a retry. */
    MODE_SWITCHED("Ten telefon nie przyjmuje wsp\u00f3lnego nagrania \u2014 prze\u0142\u0105czono tryb. Powiedz zdanie jeszcze raz."),

    /** Speech was captured but the recogniser rejected it - distinct from
     * OTHER so the attempt is judged like any wrong answer instead of being
     * skipped as if nothing had been said. */
    UNRECOGNIZED("Nie uda\u0142o si\u0119 rozpozna\u0107 wypowiedzi."),
    /**
     * Catch-all for unclassified failures, judged silent rather than wrong.
     */
    OTHER("Nie uda\u0142o si\u0119 rozpozna\u0107 wypowiedzi. Spr\u00f3buj jeszcze raz."),
}
