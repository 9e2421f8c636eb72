/*
 * Holds a fixed, ordered table of Russian voice-command help sections and renders it either as
 * objects or as one display string. Each section has a title, a description, an availability flag
 * and zero or more example phrases. Both sections() and text() read the same static array in
 * declaration order, so the array order is the order the user sees. Accessors return copies, so
 * callers cannot edit the shared table, and no call order is needed because everything is built at
 * class load.
 */
package com.minetor.wake;

/** Русская справка по голосовым командам Welt. */
public final class CommandHelp {
    public static final String TITLE = "Все русские команды";
    public static final String LISTENING_TITLE = "Скажите команду";
    /**
     * Always the last paragraph of text(), after a blank line.
     */
    public static final String FOOTER = "Для следующей команды скажите «Эй Вельт».";
    public static final String LISTENING_HINT = "Или скажите “Справка” для вывода всех команд";

    /**
     * Sections with no phrases, such as the zones/SYNC entry, render as a title line plus
     * description only. Sections marked unavailable stay in the list so their explanation is still
     * shown.
     */
    private static final Section[] SECTIONS = {
            new Section("Климат", "Включает или выключает климатическую систему. Температура и скорость вентилятора задаются отдельными командами.", true,
                    "Включи климат", "Выключи климат"),
            new Section("Комфорт", "«Мне холодно» — 25 °C и вентилятор 4; «Мне жарко» — 18 °C и вентилятор 4. Климатическая система должна быть включена. Температура меняется по тем же правилам зон и SYNC.", true,
                    "Мне холодно", "Мне жарко"),
            new Section("Температура · 16–32 °C", "Шаг — полградуса. Без указания зоны меняется температура водителя. Начните с «установи», «поставь», «сделай» или «температура».", true,
                    "Установи двадцать два градуса",
                    "Поставь двадцать два с половиной градуса",
                    "Установи климат на двадцать два и пять градусов",
                    "Температура водителя двадцать два градуса",
                    "Сделай двадцать три градуса пассажиру",
                    "Установи двадцать четыре градуса везде"),
            new Section("Зоны и SYNC", "Можно указать водителя, пассажира или «везде» — обе зоны. При включённом SYNC водительская уставка меняет обе зоны. Для отдельной температуры пассажира сначала вручную выключите SYNC.", true),
            new Section("Вентилятор", "При включённом климате можно выбрать ступень от 1 до 8.", true,
                    "Скорость вентилятора четыре",
                    "Установи скорость вентилятора на семь",
                    "Какая скорость вентилятора"),
            new Section("Забор воздуха", "Выберите наружный воздух или рециркуляцию в салоне.", true,
                    "Включи режим рециркуляции", "Забор воздуха из салона", "Забор воздуха с улицы", "Какой забор воздуха"),
            new Section("Обогрев", "На этой комплектации заднее стекло и наружные зеркала имеют общий выключатель.", true,
                    "Включи подогрев зеркал", "Выключи обогрев заднего стекла", "Включён ли обогрев заднего стекла"),
            new Section("Подогрев передних сидений", "Включение и выключение подогрева. «Сидений» — оба передних, «сиденья» — водительское. Можно явно указать водителя или пассажира.", true,
                    "Включи подогрев сидений", "Выключи подогрев сиденья", "Включи подогрев сиденья пассажира", "Выключи подогрев сиденья пассажира"),
            new Section("Люк", "Для полного открытия люк должен быть закрыт. Обе команды доступны и в движении.", true,
                    "Открой люк", "Закрой люк"),
            new Section("Шторка люка", "Для автомобиля с электрической шторкой.", true,
                    "Открой шторку", "Закрой шторку"),
            new Section("Музыка и Bluetooth", "Для музыки с телефона подключите его по Bluetooth. Для музыки с флешки подключите USB-носитель с аудиофайлами. «Выключи» ставит текущую музыку на паузу.", true,
                    "Включи радио", "Выключи радио", "Выключи", "Включи блютуз",
                    "Выключи блютуз", "Включи музыку по блютуз", "Играй USB", "Играй с флешки"),
            new Section("Видеорегистратор", "Открывает приложение видеорегистратора, если оно установлено.", true,
                    "Видеорегистратор", "Запусти видеорегистратор"),
            new Section("Экран", "Показывает штатную заставку, если она доступна.", true,
                    "Погаси экран", "Включи заставку"),
            new Section("Ручки дверей", "Выдвигает электрические ручки на автомобиле с таким оборудованием. Только на стоянке.", true,
                    "Открой ручки", "Выдвинь ручки"),
            new Section("Детский замок · не подтверждено", "Доступность детского замка на этой комплектации пока не подтверждена.", false),
            new Section("Справка и отмена", "Справка показывает этот список. Отмена закрывает ожидание команды.", true,
                    "Справка", "Отмена"),
            new Section("Стёкла · недоступно", "Голосовое управление стёклами пока недоступно в этом модуле. Проверка совместимости продолжается.", false),
    };

    /**
     * Private so the class is used only through its static members.
     */
    private CommandHelp() {
    }

    public static Section[] sections() {
        // A shallow copy: reordering or nulling entries in the result leaves SECTIONS intact. The
        // Section objects are shared, but they expose only final fields and copied phrase arrays.
        return SECTIONS.clone();
    }

    /**
     * Builds one text block with paragraphs separated by blank lines. For the first section the
     * output starts "Все русские команды\n\nКлимат\n<description>\n«Включи климат»\n«Выключи
     * климат»", and "\n\n" plus FOOTER closes the whole string.
     */
    public static String text() {
        final StringBuilder builder = new StringBuilder(TITLE);
        for (final Section section : SECTIONS) {
            // The available flag is not checked here, so unavailable sections appear in the text
            // exactly like available ones.
            builder.append("\n\n").append(section.title).append('\n').append(section.description);
            for (final String phrase : section.examples()) {
                // Each example goes on its own line inside Russian guillemets, with no numbering.
                builder.append("\n«").append(phrase).append('»');
            }
        }
        return builder.append("\n\n").append(FOOTER).toString();
    }

    public static final class Section {
        public final String title;
        public final String description;
        /**
         * False marks a feature described but not offered. Only callers of sections() can act on
         * it, because text() ignores it.
         */
        public final boolean available;
        private final String[] examples;

        /**
         * Every call in this class uses varargs, so a section without phrases gets an empty array
         * rather than null.
         */
        private Section(final String title, final String description, final boolean available, final String... examples) {
            this.title = title;
            this.description = description;
            this.available = available;
            // Copied so the stored phrases cannot change through an array a caller passed in.
            this.examples = examples.clone();
        }

        public String[] examples() {
            // Returns a fresh copy on every call, so edits by the caller never reach the section.
            return examples.clone();
        }
    }
}
