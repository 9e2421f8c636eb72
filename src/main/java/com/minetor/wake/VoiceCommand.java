/*
 * Turns a speech recognizer's transcript and per-word timings into a typed car command, and builds
 * the phrase list the recognizer is constrained to. Initializing GRAMMAR runs buildGrammar once.
 * That call fills ACCEPTED, which maps a normalized phrase to a Command, and GRAMMAR_PHRASES,
 * which holds the accepted phrases plus grammar-only look-alikes, then renders the latter as a
 * bracketed, quoted list. At run time parse normalizes the transcript and looks it up in ACCEPTED.
 * It then uses exactWords to check that the individual words spell the same phrase with enough
 * confidence, small gaps and a duration that suits the command kind. detect narrows parse down to
 * cancel or a driver temperature of 22 degrees, and grammar-only phrases can be recognized but
 * never yield a command.
 */
package com.minetor.wake;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Matches recognized speech against a fixed allowlist of command phrases and
 * builds the recognizer grammar from those phrases and known near-misses.
 * Digits, the USB spelling and a few word forms are normalized before matching.
 */
public final class VoiceCommand {
    /**
     * Constants form separate code spaces that are read from different Command fields, so equal
     * values across groups do not collide. TEMPERATURE through SEAT_HEAT, together with HELP,
     * CANCEL and TRIP_RESET, are kinds; AIR_STATUS, FAN_STATUS and REAR_HEAT_STATUS are targets of
     * CLIMATE_STATUS; RADIO, BT_AUDIO and USB_AUDIO are targets of MEDIA_SOURCE.
     */
    public static final int TEMPERATURE = 1;
    public static final int AIR_STATUS = 1;
    public static final int CLIMATE_STATUS = 12;
    public static final int MEDIA_SOURCE = 10;
    public static final int BLUETOOTH = 11;
    public static final int REAR_HEAT_STATUS = 2;
    public static final int FAN_STATUS = 0;
    public static final int BT_AUDIO = 1;
    public static final int PAUSE_MEDIA = 14;
    public static final int DVR = 15;
    public static final int SCREENSAVER = 16;
    public static final int HANDLES = 17;
    public static final int CHILD_LOCK = 18;
    public static final int WINDOW = 3;
    public static final int SUNROOF = 4;
    public static final int VENT = 4;
    public static final int CLIMATE_POWER = 13;
    public static final int FAN = 7;
    public static final int HEATING = 8;
    public static final int SEAT_HEAT = 21;
    public static final int SUNSHADE = 20;
    public static final int AIR_SOURCE = 9;
    public static final int COMFORT = 6;
    public static final int RADIO = 0;
    public static final int HELP = 5;
    public static final int CANCEL = 2;
    public static final int TRIP_RESET= 19;
    public static final int ALL = 4;
    /**
     * Targets for windows, temperature, seat heat and heaters; ALL doubles as the target for
     * commands that have no specific place.
     */
    public static final int DRIVER = 0;
    public static final int PASSENGER = 1;
    /**
     * Operation codes: OPEN, CLOSE and STOP for windows, sunroof and shade, ON and OFF for
     * switches, RECIRCULATE and FRESH_AIR for AIR_SOURCE.
     */
    public static final int OPEN = 1;
    public static final int CLOSE = 2;
    public static final int STOP = 3;
    public static final int RECIRCULATE = 1;
    public static final int FRESH_AIR = 2;
    public static final int USB_AUDIO = 2;
    public static final int REAR_LEFT = 2;
    public static final int REAR_RIGHT = 3;
    public static final int REAR_GLASS = 5;
    public static final int MIRRORS = 6;
    public static final int ON = 1;
    public static final int OFF = 2;
    /**
     * Result code returned by detect, not a Command kind.
     */
    public static final int DRIVER_TEMPERATURE_22 = 1;
    public static final int TEMPERATURE_C = 22;

    // Kind of the empty result returned when nothing matches.
    public static final int NONE = 0;
    /**
     * Lowest confidence exactWords accepts for each individual word, whatever the command.
     */
    public static final double MIN_CONFIDENCE = 0.85;
    /**
     * Stricter confidence for the single word that pauses media, checked in parse before
     * exactWords runs.
     */
    public static final double PAUSE_MEDIA_CONFIDENCE = 0.95;

    /**
     * Accepted range in whole degrees Celsius; it is compared against half-degree values after
     * doubling, so 16 to 32 becomes 32 to 64.
     */
    public static final int MIN_TEMPERATURE_C = 16;
    public static final int MAX_TEMPERATURE_C = 32;
    /**
     * Fan speeds 1 to 8 yield commands, while 0, 9 and 10 appear only in the grammar.
     */
    public static final int MIN_FAN_SPEED = 1;
    public static final int MAX_FAN_SPEED = 8;

    /**
     * Shared empty result: parse returns this or a value from ACCEPTED and never null, so callers
     * test kind against NONE.
     */
    private static final Command NO_COMMAND = new Command(NONE, 0, 0, 0);

    /**
     * Prefixes placed directly before a spoken temperature, with optional seat wording after it.
     */
    private static final String[] PREFIXES = {"установи", "поставь", "сделай", "температура"};
    /**
     * Longer prefixes that only take seat wording after the temperature.
     */
    private static final String[] CLIMATE_PREFIXES = {
        "установи климат на", "поставь климат на", "установи температуру на"};
    /**
     * The two prefix lists above combined, used for the half-degree spellings.
     */
    private static final String[] ALL_PREFIXES = {
        "установи", "поставь", "сделай", "температура",
        "установи климат на", "поставь климат на", "установи температуру на"};
    // Spoken numbers from 15 to 33.
    private static final String[] NUMBER_WORDS = {
        "пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать",
        "двадцать", "двадцать один", "двадцать два", "двадцать три",
        "двадцать четыре", "двадцать пять", "двадцать шесть", "двадцать семь",
        "двадцать восемь", "двадцать девять", "тридцать", "тридцать один",
        "тридцать два", "тридцать три"};
    /**
     * Indexed by value, 0 to 10, both for single-digit tokens and for fan speeds.
     */
    private static final String[] SMALL_NUMBERS = {
        "ноль", "один", "два", "три", "четыре", "пять", "шесть",
        "семь", "восемь", "девять", "десять"};

    /**
     * Normalized phrase to command; a later add with the same normalized key replaces the earlier
     * command.
     */
    private static final Map<String, Command> ACCEPTED = new LinkedHashMap<String, Command>();
    /**
     * Every phrase offered to the recognizer, in insertion order with duplicates dropped.
     */
    private static final Set<String> GRAMMAR_PHRASES = new LinkedHashSet<String>();

    /**
     * Must stay below ACCEPTED, GRAMMAR_PHRASES and the word arrays: static fields initialize in
     * textual order, and buildGrammar fills these collections, so moving this line up would have
     * it run against null fields.
     */
    public static final String GRAMMAR = buildGrammar();

    private VoiceCommand() {}

    /**
     * One recognized token with its confidence and its start and end times, as reported by the
     * recognizer.
     */
    public static final class Word {
        public final String text;
        public final double confidence;
        public final double start;
        public final double end;
        public Word(String text, double confidence, double start, double end) {
            this.text = text;
            this.confidence = confidence;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Immutable parse result, so one instance can be shared across many phrases; operation, target
     * and fanSpeed mean something only for the kinds that set them.
     */
    public static final class Command {
        public final int kind;
        /**
         * Twice the Celsius value, so 22.5 degrees is stored as 45 and whole degrees are even;
         * COMFORT commands use it too.
         */
        public final int temperatureHalfDegrees;
        public final int operation;
        public final int target;
        /**
         * Nonzero only for FAN and COMFORT commands.
         */
        public final int fanSpeed;
        /**
         * Used by every kind without a fan speed, leaving fanSpeed at 0.
         */
        private Command(int kind, int halfDegrees, int operation, int target) { this(kind, halfDegrees, operation, target, 0); }
        private Command(int kind, int halfDegrees, int operation, int target, int fanSpeed) {
            this.kind = kind;
            this.temperatureHalfDegrees = halfDegrees;
            this.operation = operation;
            this.target = target;
            this.fanSpeed = fanSpeed;
        }
    }

    /**
     * Looks the normalized transcript up in ACCEPTED, then accepts the match only if the word
     * timings pass exactWords with kind-specific duration limits. Any other case returns
     * NO_COMMAND.
     */
    public static Command parse(String transcript, Word[] words) {
        if (transcript == null || words == null) return NO_COMMAND;
        // Normalized with the same rules used to build the keys, so "поставь 22 градуса" looks up
        // the same key as its spelled-out form.
        String phrase = normalizeTokens(transcript.trim());
        // Grammar-only phrases are absent here and fail at this lookup.
        Command command = ACCEPTED.get(phrase);
        if (command == null) return NO_COMMAND;
        // Pause media is a single word and must be heard as exactly one confident word.
        boolean sensitive = command.kind == PAUSE_MEDIA;
        // The null check on words[0] happens here because exactWords is not reached on this early
        // exit.
        if (sensitive && (words.length != 1 || words[0] == null
                || words[0].confidence < PAUSE_MEDIA_CONFIDENCE)) return NO_COMMAND;
        // One-word help phrases and cancel may be spoken quickly.
        boolean shortHelp = command.kind == HELP && phrase.indexOf(' ') < 0;
        // Minimum utterance duration for each kind: 0.25 for pause media, 0.15 for cancel or
        // one-word help, 0.65 for temperature and 0.35 otherwise. For example, a temperature
        // phrase spanning 0.5 is rejected, while cancel spanning 0.5 passes.
        double threshold = sensitive ? 0.25 : (command.kind == CANCEL || shortHelp)
                ? 0.15
                : (command.kind == TEMPERATURE ? 0.65 : 0.35);
        // Maximum duration: 1.8 pause, 1.5 cancel, 2.0 short help, 6.5 temperature, 3.0 comfort
        // and 4.5 for all other kinds. The longest limit goes to temperature phrases because they
        // have the most words.
        double maxDuration = sensitive ? 1.8
                : (command.kind == CANCEL ? 1.5 : (shortHelp ? 2.0
                : (command.kind == TEMPERATURE ? 6.5
                : (command.kind == COMFORT ? 3.0 : 4.5))));
        // The same phrase is rebuilt from the words and compared, so a transcript that disagrees
        // with its own word list is rejected.
        return exactWords(phrase, words, threshold, maxDuration) ? command : NO_COMMAND;
    }

    /** Returns CANCEL, DRIVER_TEMPERATURE_22 or NONE. */
    public static int detect(String transcript, Word[] words) {
        // Recognition rules are those of parse; this only maps the result onto three codes.
        Command command = parse(transcript, words);
        if (command.kind == CANCEL) return CANCEL;
        // 44 half-degrees is 22 degrees, so "установи двадцать два градуса" yields
        // DRIVER_TEMPERATURE_22, while the same value for the passenger or for everyone yields
        // NONE.
        return command.kind == TEMPERATURE && command.temperatureHalfDegrees == TEMPERATURE_C * 2
                && command.target == DRIVER ? DRIVER_TEMPERATURE_22 : NONE;
    }

    /**
     * True when the words, each normalized and joined with single spaces, equal phrase exactly,
     * every word is well formed and confident, neighbouring words are close together, and the
     * first start to last end span lies within [threshold, maxDuration].
     */
    private static boolean exactWords(String phrase, Word[] words, double threshold,
                                      double maxDuration) {
        // An empty word list can never spell a phrase.
        if (words.length == 0) return false;
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < words.length; ++i) {
            Word word = words[i];
            // Each word must be a single non-empty token with a finite confidence from
            // MIN_CONFIDENCE to 1.0 and a finite interval starting at or after zero and ending
            // strictly later. Any one bad word rejects the whole utterance.
            if (word == null || word.text == null || word.text.length() == 0
                    || word.text.indexOf(' ') >= 0 || !finite(word.confidence)
                    || word.confidence < MIN_CONFIDENCE || word.confidence > 1.0
                    || !finite(word.start) || !finite(word.end)
                    || word.start < 0.0 || word.end <= word.start) return false;
            if (i > 0) joined.append(' ');
            // Each word is normalized on its own, so a recognizer word "юсб" expands to the three
            // words "ю эс би" and still matches the stored key.
            joined.append(normalizeTokens(word.text));
            if (i > 0) {
                // Gap is this start minus the previous end. With a previous end of 1.20, a start
                // of 1.15 gives -0.05, which is allowed, while a start of 1.90 gives 0.70 and
                // fails.
                double gap = word.start - words[i - 1].end;
                // Consecutive words may overlap slightly but must not be far apart.
                if (gap < -0.08 || gap > 0.6) return false;
            }
        }
        // Span includes any gaps between words; for example, words from 2.0 to 2.4 and from 2.5 to
        // 3.1 give 1.1.
        double duration = words[words.length - 1].end - words[0].start;
        // The words must spell the phrase exactly and the utterance must fit the duration window.
        return phrase.equals(joined.toString())
            && duration >= threshold && duration <= maxDuration;
    }

    /**
     * Rewrites each space-separated token into the canonical spelling used by the keys, leaving
     * token count and spacing otherwise unchanged.
     */
    private static String normalizeTokens(String phrase) {
        // Limit -1 keeps empty tokens, so a doubled inner space survives and the result equals no
        // key, since keys are built from single-spaced phrases.
        String[] tokens = phrase.split(" ", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tokens.length; ++i) {
            if (i > 0) out.append(' ');
            String token = tokens[i];
            // The replacement contains spaces, so "USB", "usb" and "юсб" all become the same three
            // words as "ю эс би". The other branches fold alternative spellings or word forms into
            // one.
            if ("USB".equals(token) || "usb".equals(token) || "юсб".equals(token)) token = "ю эс би";
            else if ("блютус".equals(token)) token = "блютуз";
            else if ("рециркуляцию".equals(token)) token = "рециркуляции";
            else if ("выдвинь".equals(token)) token = "выдвинуть";
            else if ("сидения".equals(token)) token = "сиденья";
            else if (token.length() == 1 && token.charAt(0) >= '0' && token.charAt(0) <= '9') {
                // A single digit maps by value, so "3" becomes SMALL_NUMBERS[3]. The loop after
                // this turns "15" through "33" into words, while other multi-digit tokens such as
                // "10" or "34" are kept as they are.
                token = SMALL_NUMBERS[token.charAt(0) - '0'];
            } else for (int temperature = 15; temperature <= 33; ++temperature)
                if (Integer.toString(temperature).equals(token)) { token = number(temperature); break; }
            out.append(token);
        }
        return out.toString();
    }

    /**
     * Rejects NaN and both infinities, which would otherwise slip past the range comparisons
     * because comparisons with NaN are false.
     */
    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Valid only for 15 to 33, where index 0 is 15; for example, 22 gives NUMBER_WORDS[7]. Other
     * values throw ArrayIndexOutOfBoundsException.
     */
    private static String number(int temperature) {
        return NUMBER_WORDS[temperature - 15];
    }

    /**
     * Chooses the noun form from the last digit: 21 gives "градус", 23 gives "градуса", 25 gives
     * "градусов".
     */
    private static String unit(int temperature) {
        int mod = temperature % 10;
        // 11 to 19 skip the last-digit rule and always take the "градусов" form.
        if (temperature < 11 || temperature > 19) {
            if (mod == 1) return "градус";
            if (mod >= 2 && mod <= 4) return "градуса";
        }
        return "градусов";
    }

    /**
     * Both the key and the grammar entry are normalized, so a phrase written with "блютус" and one
     * with "блютуз" collapse into one key and one grammar entry.
     */
    private static void add(String phrase, Command command) {
        String spoken = normalizeTokens(phrase);
        ACCEPTED.put(spoken, command);
        GRAMMAR_PHRASES.add(spoken);
    }

    /**
     * Emits every prefix and seat-wording variant for one spoken temperature. Out-of-range values
     * are computed once here and end up only in the grammar.
     */
    private static void temperatureForms(String temperature, int halfDegrees) {
        boolean accepted = halfDegrees >= MIN_TEMPERATURE_C * 2 && halfDegrees <= MAX_TEMPERATURE_C * 2;
        for (String prefix : PREFIXES) {
            temperaturePhrase(prefix + " " + temperature, halfDegrees, DRIVER, accepted);
            temperaturePhrase(prefix + " " + temperature + " водителю", halfDegrees, DRIVER, accepted);
            temperaturePhrase(prefix + " " + temperature + " пассажиру", halfDegrees, PASSENGER, accepted);
            temperaturePhrase(prefix + " " + temperature + " для водителя", halfDegrees, DRIVER, accepted);
            temperaturePhrase(prefix + " " + temperature + " для пассажира", halfDegrees, PASSENGER, accepted);
            temperaturePhrase(prefix + " " + temperature + " везде", halfDegrees, ALL, accepted);
            // Forms with the seat before the number, or with "температуру ... на", are only built
            // for verb prefixes.
            if (!"температура".equals(prefix)) {
                temperaturePhrase(prefix + " водителю " + temperature, halfDegrees, DRIVER, accepted);
                temperaturePhrase(prefix + " пассажиру " + temperature, halfDegrees, PASSENGER, accepted);
                temperaturePhrase(prefix + " температуру водителя на " + temperature, halfDegrees, DRIVER, accepted);
                temperaturePhrase(prefix + " температуру пассажира на " + temperature, halfDegrees, PASSENGER, accepted);
            }
        }
        // Seat-first forms for the noun prefix, built once rather than per prefix.
        temperaturePhrase("температура водителя " + temperature, halfDegrees, DRIVER, accepted);
        temperaturePhrase("температура пассажира " + temperature, halfDegrees, PASSENGER, accepted);
        // Climate prefixes take only the plain form and trailing seat wording.
        for (String prefix : CLIMATE_PREFIXES) {
            temperaturePhrase(prefix + " " + temperature, halfDegrees, DRIVER, accepted);
            temperaturePhrase(prefix + " " + temperature + " водителю", halfDegrees, DRIVER, accepted);
            temperaturePhrase(prefix + " " + temperature + " пассажиру", halfDegrees, PASSENGER, accepted);
            temperaturePhrase(prefix + " " + temperature + " для водителя", halfDegrees, DRIVER, accepted);
            temperaturePhrase(prefix + " " + temperature + " для пассажира", halfDegrees, PASSENGER, accepted);
            temperaturePhrase(prefix + " " + temperature + " везде", halfDegrees, ALL, accepted);
        }
    }

    /**
     * Out-of-range phrases go into the grammar as written, without normalization, and yield no
     * command.
     */
    private static void temperaturePhrase(String phrase, int halfDegrees, int target, boolean accepted) {
        if (accepted) add(phrase, new Command(TEMPERATURE, halfDegrees, 0, target));
        else GRAMMAR_PHRASES.add(phrase);
    }

    /**
     * Adds several phrases that all map to one shared Command.
     */
    private static void phrases(Command command, String... values) {
        for (String value : values) add(value, command);
    }

    /**
     * Accepts on and off for front seat heating, targeted by seat wording. Level settings, rear
     * seats, refusals and compound requests are registered only as grammar phrases.
     */
    private static void seatHeatCommands() {
        String[] seats = {
            "сидений", "передних сидений", "обоих сидений",
            "сидений водителя и пассажира", "сиденья", "сиденья водителя",
            "водительского сиденья", "переднего сиденья водителя", "сиденья пассажира",
            "пассажирского сиденья", "переднего сиденья пассажира"};
        // Parallel to seats, so both arrays must keep the same length and order; for example,
        // index 4 "сиденья" maps to DRIVER.
        int[] seatTargets = {ALL, ALL, ALL, ALL, DRIVER, DRIVER, DRIVER, DRIVER,
            PASSENGER, PASSENGER, PASSENGER};
        for (String leading : new String[]{"подогрев", "обогрев"}) {
            for (int probe = 0; probe < seats.length; probe++) {
                String seat = leading + " " + seats[probe];
                int target = seatTargets[probe];
                for (String turnOn : new String[]{"включи", "включить"})
                    add(turnOn + " " + seat, new Command(SEAT_HEAT, 0, ON, target));
                for (String turnOff : new String[]{"выключи", "выключить", "отключи"})
                    add(turnOff + " " + seat, new Command(SEAT_HEAT, 0, OFF, target));
                // Every level phrase is grammar-only, so naming a level, even one, never yields a
                // SEAT_HEAT command.
                for (String action : new String[]{"включи", "включить", "выключи", "выключить", "отключи",
                    "установи", "поставь"}) {
                    String template = action + " " + seat;
                    for (String level : new String[]{"ноль", "один", "два", "три", "четыре", "пять", "максимум",
                        "минимум", "первый уровень", "второй уровень", "третий уровень",
                        "первую ступень", "вторую ступень", "третью ступень", "уровень один",
                        "уровень два", "уровень три", "средний уровень",
                        "два с половиной"}) {
                        GRAMMAR_PHRASES.add(template + " на " + level);
                    }
                }
                // Refusal forms are grammar-only, so they never match an on or off command.
                for (String deny : new String[]{"не включай", "не выключай", "не надо включать",
                    "не надо выключать"})
                    GRAMMAR_PHRASES.add(deny + " " + seat);
            }
        }
        // Rear and side seat phrases exist only in the grammar.
        for (String action : new String[]{"включи", "выключи", "установи", "поставь"}) {
            for (String rear : new String[]{"подогрев задних сидений", "подогрев заднего сиденья",
                "подогрев сидений сзади", "подогрев левого сиденья", "подогрев правого сиденья",
                "подогрев сидений пассажира"}) {
                GRAMMAR_PHRASES.add(action + " " + rear);
            }
        }
        // Compound requests are grammar-only, so they are not matched to their first clause.
        for (String phrase : new String[]{
            "включи подогрев сидений и радио",
            "выключи подогрев сидений и климат",
            "включи подогрев сиденья водителя и выключи подогрев сиденья пассажира",
            "установи подогрев сиденья водителя на один и пассажира на три",
            "установи подогрев сидений на один или два",
            "установи подогрев сидений на двадцать два градуса",
            "включи подогрев сидений кроме пассажира",
            "включи подогрев сидений но не водителя"}) {
            GRAMMAR_PHRASES.add(phrase);
        }
    }


    /**
     * Registers seat heat, shade, media, DVR, screen, handles, child lock, climate power, fan,
     * heaters, air intake, Bluetooth and status queries, with grammar-only near-misses after each
     * group. Called once from buildGrammar.
     */
    private static void auxiliaryCommands() {
        seatHeatCommands();
        // Sunroof shade.
        for (String op : new String[]{"открой", "закрой", "открыть", "закрыть"}) {
            // Verbs beginning with "от" open; all the others close.
            int operation = op.startsWith("от") ? OPEN : CLOSE;
            phrases(new Command(SUNSHADE, 0, operation, ALL),
                op + " шторку",
                op + " шторку люка");
        }
        // Refusals of the shade are grammar-only.
        for (String noun : new String[]{"шторку", "шторку люка"}) {
            GRAMMAR_PHRASES.add("не открывай " + noun);
            GRAMMAR_PHRASES.add("не закрывай " + noun);
            GRAMMAR_PHRASES.add("не надо открывать " + noun);
            GRAMMAR_PHRASES.add("не надо закрывать " + noun);
        }
        // Compound and alternative sunroof wordings are grammar-only.
        for (String phrase : new String[]{
            "открой стекло люка",
            "закрой стекло люка",
            "открой шторку и люк",
            "закрой шторку и люк",
            "открой люк и шторку",
            "закрой люк и шторку",
            "открой шторку люка и люк",
            "закрой шторку люка и люк",
            "открой шторку и закрой люк",
            "закрой шторку и открой люк",
            "открой шторку и стекло люка",
            "закрой шторку и стекло люка",
            "открой стекло люка и шторку",
            "закрой стекло люка и шторку",
            "открой шторку и закрой стекло люка",
            "закрой шторку и открой стекло люка",
            "открой штору",
            "закрой штору"}) {
            GRAMMAR_PHRASES.add(phrase);
        }
        // The bare verb pauses media; parse adds the one-word, high-confidence rule for this kind.
        phrases(new Command(PAUSE_MEDIA, 0, OFF, ALL), "выключи");
        phrases(new Command(DVR, 0, ON, ALL),
            "видеорегистратор",
            "запусти видеорегистратор",
            "открой видеорегистратор",
            "запустить видеорегистратор",
            "открыть видеорегистратор");
        phrases(new Command(SCREENSAVER, 0, ON, ALL),
            "погаси экран",
            "погасить экран",
            "включи заставку",
            "включить заставку");
        phrases(new Command(HANDLES, 0, ON, ALL),
            "открой ручки",
            "открыть ручки",
            "выдвинуть ручки");
        phrases(new Command(CHILD_LOCK, 0, ON, ALL),
            "заблокируй детский замок",
            "заблокировать детский замок");
        phrases(new Command(CHILD_LOCK, 0, OFF, ALL),
            "разблокируй детский замок",
            "разблокировать детский замок");
        // Longer phrases that begin with the same bare verb, along with other look-alikes, are
        // grammar-only, so they never trigger a pause.
        for (String phrase : new String[]{
            "не выключай",
            "не выключать",
            "не надо выключать",
            "не нужно выключать",
            "не выключай ничего",
            "ничего не выключай",
            "выключи пожалуйста",
            "выключи если можно",
            "выключи экран",
            "выключи видеорегистратор",
            "выключи регистратор",
            "выключи свет",
            "выключи дворники",
            "выключи двигатель",
            "выключи машину",
            "выключи детский замок",
            "выключи радио и климат",
            "не открывай видеорегистратор",
            "не открывай ручки",
            "не надо открывать ручки",
            "не надо открывать видеорегистратор",
            "не надо погасить экран",
            "не надо включать заставку",
            "не надо заблокировать детский замок",
            "не надо разблокировать детский замок",
            "открой ручки и люк",
            "погаси экран и выключи радио",
            "запусти видеорегистратор и радио",
            "заблокируй детский замок и открой ручки",
            "открой", "ручки", "детский замок",
            "сбрось поездку", "сбросить поездку",
            "сбрось пробег", "обнулить счётчик поездки"}) {
            GRAMMAR_PHRASES.add(phrase);
        }
        // Climate power on and off share the kind; only operation differs.
        phrases(new Command(CLIMATE_POWER, 0, ON, ALL),
            "включи климат",
            "включить климат");
        phrases(new Command(CLIMATE_POWER, 0, OFF, ALL),
            "выключи климат",
            "выключить климат");
        for (String phrase : new String[]{
            "не включай климат",
            "не выключай климат",
            "не включать климат",
            "не выключать климат",
            "не надо включать климат",
            "не надо выключать климат",
            "не нужно включать климат",
            "не нужно выключать климат",
            "включи климат и радио",
            "выключи климат и радио",
            "включить климат и радио",
            "выключить климат и радио",
            "включи климат и установи двадцать два градуса",
            "включи климат на двадцать два градуса",
            "включи климат потом выключи климат",
            "включён ли климат",
            "работает ли климат"
        }) {
            GRAMMAR_PHRASES.add(phrase);
        }
        // Each prefix is followed by a spoken speed from SMALL_NUMBERS.
        String[] fanPhrases = {
            "установи вентилятор на",
            "поставь вентилятор на",
            "вентилятор на",
            "установи скорость вентилятора на",
            "поставь скорость вентилятора на",
            "скорость вентилятора",
            "установи обдув на",
            "поставь обдув на",
            "обдув на"};
        // Index speed - 1, so only speeds 1 to 8 may read it.
        String[] ordinals = {
            "первую", "вторую", "третью", "четвёртую", "пятую",
            "шестую", "седьмую", "восьмую"};
        // Runs 0 to 10 so that out-of-range speeds are still in the grammar. For example, speed 3
        // makes "установи вентилятор на три" a FAN command with fanSpeed 3.
        for (int speed = 0; speed <= 10; speed++) {
            boolean accepted = speed >= MIN_FAN_SPEED && speed <= MAX_FAN_SPEED;
            Command command = new Command(FAN, 0, 0, ALL, speed);
            for (String phrase : fanPhrases) {
                String template = phrase + " " + SMALL_NUMBERS[speed];
                if (accepted) add(template, command);
                else GRAMMAR_PHRASES.add(template);
                // Fractional speeds are grammar-only for every speed.
                GRAMMAR_PHRASES.add(template + " с половиной");
                GRAMMAR_PHRASES.add(template + " запятая пять");
            }
            // The guard keeps ordinals[speed - 1] inside the array.
            if (accepted) {
                phrases(command,
                    "включи " + ordinals[speed - 1] + " скорость вентилятора",
                    "поставь " + ordinals[speed - 1] + " скорость вентилятора");
            }
        }
        // Order sets the targets below: indexes 0 and 1 are rear glass, 2 and 3 mirrors, and the
        // rest both.
        String[] heaters = {
            "обогрев заднего стекла",
            "подогрев заднего стекла",
            "обогрев зеркал",
            "подогрев зеркал",
            "обогрев заднего стекла и зеркал",
            "подогрев заднего стекла и зеркал",
            "обогрев зеркал и заднего стекла",
            "подогрев зеркал и заднего стекла"};
        for (String verb : new String[]{"включи", "выключи", "отключи"}) {
            // Only "включи" turns on; "выключи" and "отключи" both turn off.
            int operation = "включи".equals(verb) ? ON : OFF;
            for (int i = 0; i < heaters.length; i++) {
                // For example, i = 5 is past 4, so "подогрев заднего стекла и зеркал" targets ALL.
                int target = i < 2 ? REAR_GLASS : i < 4 ? MIRRORS : ALL;
                add(verb + " " + heaters[i], new Command(HEATING, 0, operation, target));
            }
            // Turning recirculation off selects fresh air, so "выключи режим рециркуляции" yields
            // FRESH_AIR.
            add(verb + " режим рециркуляции",
                new Command(AIR_SOURCE, 0, operation == ON ? RECIRCULATE : FRESH_AIR, ALL));
            add(verb + " рециркуляции",
                new Command(AIR_SOURCE, 0, operation == ON ? RECIRCULATE : FRESH_AIR, ALL));
            // Both spellings normalize to one key, so the second add only replaces an equal
            // command.
            for (String bt : new String[]{"блютуз", "блютус"})
                add(verb + " " + bt, new Command(BLUETOOTH, 0, operation, ALL));
        }
        // Phrases that name the source directly, without on or off.
        phrases(new Command(AIR_SOURCE, 0, RECIRCULATE, ALL),
            "забор воздуха из салона",
            "установи забор воздуха из салона",
            "поставь забор воздуха из салона",
            "включи внутренний забор воздуха",
            "включи циркуляцию воздуха в салоне");
        phrases(new Command(AIR_SOURCE, 0, FRESH_AIR, ALL),
            "забор воздуха с улицы",
            "установи забор воздуха с улицы",
            "поставь забор воздуха с улицы",
            "включи наружный забор воздуха",
            "включи свежий воздух",
            "включи воздух с улицы");
        // For MEDIA_SOURCE the target picks the source: RADIO, BT_AUDIO or USB_AUDIO.
        phrases(new Command(MEDIA_SOURCE, 0, ON, RADIO),
            "включи радио", "запусти радио", "переключи на радио", "включи радиоприёмник");
        phrases(new Command(MEDIA_SOURCE, 0, OFF, RADIO), "выключи радио");
        for (String bt : new String[]{"блютуз", "блютус"}) {
            // The target selects the media source.
            Command music = new Command(MEDIA_SOURCE, 0, ON, BT_AUDIO);
            // Three prepositions times three verb forms for each spelling.
            for (String route : new String[]{"по", "через", "с"}) {
                phrases(music,
                    "включи музыку " + route + " " + bt,
                    "запусти музыку " + route + " " + bt,
                    "музыка " + route + " " + bt);
            }
            phrases(music,
                "переключи музыку на " + bt,
                "включи " + bt + " музыку");
        }
        // After normalization, "юсб" and "ю эс би" variants fall onto the same keys.
        phrases(new Command(MEDIA_SOURCE, 0, ON, USB_AUDIO),
            "включи музыку с юсб",
            "включи музыку через юсб",
            "запусти музыку с юсб",
            "переключи музыку на юсб",
            "переключи на юсб",
            "включи музыку с флешки",
            "запусти музыку с флешки",
            "музыка с флешки",
            "играй юсб", "играй ю эс би", "играй с флешки",
            "играй музыку с флешки",
            "включи музыку с ю эс би",
            "запусти музыку с ю эс би");
        // Status queries use the target to pick what is reported.
        phrases(new Command(CLIMATE_STATUS, 0, 0, FAN_STATUS),
            "скорость вентилятора",
            "какая скорость вентилятора",
            "какая сейчас скорость вентилятора",
            "на какой скорости вентилятор");
        phrases(new Command(CLIMATE_STATUS, 0, 0, AIR_STATUS),
            "какой забор воздуха",
            "какой сейчас забор воздуха",
            "включён ли режим рециркуляции");
        phrases(new Command(CLIMATE_STATUS, 0, 0, REAR_HEAT_STATUS),
            "включён ли обогрев заднего стекла",
            "включён ли подогрев заднего стекла",
            "работает ли обогрев заднего стекла");
        // Refusals of each heater are grammar-only.
        for (String heater : heaters) {
            GRAMMAR_PHRASES.add("не включай " + heater);
            GRAMMAR_PHRASES.add("не выключай " + heater);
            GRAMMAR_PHRASES.add("не надо включать " + heater);
        }
        // Refusals, vague or compound media and climate requests are grammar-only.
        for (String phrase : new String[]{
            "не включай радио",
            "не включай блютуз",
            "не выключай блютуз",
            "не включай музыку по блютуз",
            "не включай музыку с флешки",
            "не включай режим рециркуляции",
            "не включай рециркуляции",
            "не выключай рециркуляции",
            "не выключай режим рециркуляции",
            "не надо включать радио",
            "не надо включать блютуз",
            "включи вентилятор",
            "выключи вентилятор",
            "выключи музыку по блютуз",
            "включи музыку с телефона",
            "подключи блютуз",
            "включи музыку с радио",
            "включи обогрев стекла",
            "включи обогрев переднего стекла",
            "какая температура вентилятора",
            "вентилятор четыре или пять",
            "установи вентилятор на четыре и пять",
            "включи радио и обогрев заднего стекла",
            "включи радио если можно",
            "мне не нужен обогрев заднего стекла"
        }) {
            GRAMMAR_PHRASES.add(phrase);
        }
    }

    /**
     * Fills both collections in a fixed order: temperatures, windows and sunroof, help, comfort,
     * auxiliary commands, negations of every accepted phrase, extra near-misses, then cancel. It
     * returns the grammar as a bracketed list of double-quoted, comma-separated phrases.
     */
    private static String buildGrammar() {
        for (int temperature = 15; temperature <= 33; ++temperature) {
            // For example, 22 gives "двадцать два градуса", registered at 44 half-degrees.
            String full = number(temperature) + " " + unit(temperature);
            temperatureForms(full, temperature * 2);
            // Half-degree forms stop at 32.5, which, at 65 half-degrees, is still grammar-only.
            if (temperature <= 32) {
                temperatureForms(number(temperature) + " с половиной градуса", temperature * 2 + 1);
                temperatureForms(number(temperature) + " с половиной градусов", temperature * 2 + 1);
                // 15.5 gives 31 and 32.5 gives 65, both outside 32 to 64, so only 16.5 to 31.5 are
                // accepted.
                int half = temperature * 2 + 1;
                boolean accepted = half >= MIN_TEMPERATURE_C * 2 && half <= MAX_TEMPERATURE_C * 2;
                // Feminine forms of one and two before "целая/целых".
                String whole = number(temperature);
                // Cuts the masculine word off the end: 21 "двадцать один" drops four characters
                // and becomes "двадцать одна", and 32 drops three and becomes "тридцать две".
                int mod = temperature % 10;
                if (mod == 1) whole = whole.substring(0, whole.length() - 4) + "одна";
                else if (mod == 2) whole = whole.substring(0, whole.length() - 3) + "две";
                // Every spelling of the half degree maps to the driver only.
                for (String prefix : ALL_PREFIXES) {
                    temperaturePhrase(prefix + " " + number(temperature)
                        + " целых пять десятых градуса", half, DRIVER, accepted);
                    temperaturePhrase(prefix + " " + whole + (mod == 1 ? " целая" : " целых")
                        + " пять десятых градуса", half, DRIVER, accepted);
                    temperaturePhrase(prefix + " " + number(temperature) + " и пять", half, DRIVER, accepted);
                    temperaturePhrase(prefix + " " + number(temperature)
                        + " и пять градуса", half, DRIVER, accepted);
                    temperaturePhrase(prefix + " " + number(temperature)
                        + " и пять градусов", half, DRIVER, accepted);
                    temperaturePhrase(prefix + " " + number(temperature)
                        + " запятая пять градусов", half, DRIVER, accepted);
                    temperaturePhrase(prefix + " " + number(temperature)
                        + " запятая пять градуса", half, DRIVER, accepted);
                    // Other fractional parts, deliberately missing the accepted "пять", are
                    // grammar-only.
                    String[] halfForms = {
                        "ноль", "один", "два", "три", "четыре", "шесть", "семь",
                        "восемь", "девять", "пять с половиной", "пятьдесят пять"};
                    for (String coarse : halfForms) {
                        for (String separator : new String[]{" и ", " запятая "}) {
                            GRAMMAR_PHRASES.add(prefix + " " + number(temperature)
                                + separator + coarse + " градусов");
                            GRAMMAR_PHRASES.add(prefix + " " + number(temperature)
                                + separator + coarse + " градуса");
                        }
                    }
                }
            }
            // Refusals of each whole temperature, including 15 and 33.
            GRAMMAR_PHRASES.add("не устанавливать " + number(temperature) + " " + unit(temperature));
            GRAMMAR_PHRASES.add("не устанавливайте " + number(temperature) + " " + unit(temperature));
        }
        // Several wordings map to the same place; the targets come from the parallel array below.
        String[] windows = {
            "окна", "все окна", "окно водителя", "окно пассажира",
            "заднее левое окно", "заднее правое окно",
            "левое заднее окно", "правое заднее окно",
            "переднее левое окно", "переднее правое окно",
            "окно сзади слева", "окно сзади справа"};
        // Must keep the same length and order as windows.
        int[] windowTargets = {ALL, ALL, DRIVER, PASSENGER, REAR_LEFT, REAR_RIGHT,
            REAR_LEFT, REAR_RIGHT, DRIVER, PASSENGER, REAR_LEFT, REAR_RIGHT};
        for (String verb : new String[]{"открой", "закрой", "открыть", "закрыть"}) {
            // Same rule as the shade: verbs starting with "от" open.
            int operation = verb.startsWith("от") ? OPEN : CLOSE;
            for (int i = 0; i < windows.length; i++) {
                add(verb + " " + windows[i], new Command(WINDOW, 0, operation, windowTargets[i]));
            }
            add(verb + " люк", new Command(SUNROOF, 0, operation, ALL));
            // Windows without a clear side are grammar-only.
            GRAMMAR_PHRASES.add(verb + " окно");
            GRAMMAR_PHRASES.add(verb + " левое окно");
            GRAMMAR_PHRASES.add(verb + " правое окно");
        }
        // Refusals and stop requests for windows are grammar-only.
        for (String noun : windows) {
            GRAMMAR_PHRASES.add("не открывай " + noun);
            GRAMMAR_PHRASES.add("не закрывай " + noun);
            GRAMMAR_PHRASES.add("останови " + noun);
        }
        // Help phrases; the one-word ones get the shorter duration window in parse.
        for (String phrase : new String[]{
            "справка", "помощь", "покажи команды", "список команд", "что ты умеешь"
        }) add(phrase, new Command(HELP, 0, 0, ALL));
        // 50 half-degrees is 25 degrees, with fan 4; the next phrase uses 36, which is 18 degrees.
        add("мне холодно", new Command(COMFORT, 50, 0, DRIVER, 4));
        add("мне жарко", new Command(COMFORT, 36, 0, DRIVER, 4));
        // Runs before the negation loop so that its accepted phrases get negations too.
        auxiliaryCommands();
        // Covers every phrase accepted so far; "отмена" is added later and therefore has no
        // negated form.
        for (String phrase : new LinkedHashSet<String>(ACCEPTED.keySet())) {
            GRAMMAR_PHRASES.add("не " + phrase);
            GRAMMAR_PHRASES.add("не надо " + phrase);
        }
        // Extra near-misses, including "[unk]", are added to the grammar only.
        for (String phrase : new String[]{
            "не надо устанавливать двадцать два градуса",
            "не нужно устанавливать двадцать два градуса",
            "не открывай люк",
            "не закрывай люк",
            "приоткрыть люк",
            "останови люк", "стоп", "открой дверь", "закрой дверь",
            "открой багажник", "закрой багажник",
            "открой стекло", "закрой стекло",
            "открой зеркало", "закрой зеркало",
            "не показывай справку",
            "не нужна помощь",
            "покажи погоду",
            "покажи музыку",
            "какая справка",
            "нужна помощь",
            "помощи",
            "мне не холодно", "мне не жарко",
            "мне было холодно", "мне было жарко",
            "если мне холодно", "если мне жарко",
            "когда мне холодно", "когда мне жарко",
            "раньше мне было холодно", "раньше мне было жарко",
            "мне холодно не делай ничего", "мне жарко не делай ничего",
            "пассажиру холодно", "пассажиру жарко",
            "не надо мне двадцать пять градусов",
            "не надо мне восемнадцать градусов",
            "установи температуру на двадцать пять градусов и вентилятор на шесть",
            "установи климат на двадцать пять или восемнадцать градусов",
            "какая температура",
            "какая сейчас температура",
            "сколько градусов",
            "сделай громче",
            "включи музыку",
            "выключи музыку",
            "привет",
            "[unk]"
        }) {
            GRAMMAR_PHRASES.add(phrase);
        }
        // Temperatures too low to be real values are grammar-only for every prefix.
        for (String prefix : ALL_PREFIXES) {
            for (String value : new String[]{"один градус", "пять градусов", "шесть градусов",
                    "пять с половиной градусов", "пять запятая пять градусов",
                    "шесть запятая шесть градусов"}) {
                GRAMMAR_PHRASES.add(prefix + " " + value);
            }
        }
        // Added after the negation loop, so cancel gets no negated variants.
        add("отмена", new Command(CANCEL, 0, 0, ALL));
        // Phrases are written unescaped, so none may contain a double quote.
        StringBuilder grammar = new StringBuilder("[");
        boolean first = true;
        for (String phrase : GRAMMAR_PHRASES) {
            if (!first) grammar.append(',');
            grammar.append('"').append(phrase).append('"');
            first = false;
        }
        return grammar.append(']').toString();
    }
}
