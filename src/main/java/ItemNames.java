import javax.microedition.lcdui.Image;

/**
 * Static tables for items and cut scenes: item names, shop texts, the text line ranges of the
 * scenes and the projectile images.
 */
public final class ItemNames {

    /** Item names by item id (0..39). Ids 34..37 are the special offers, rows 0..3 of shop tab 3. */
    static String[] names = {
        "Куртка", "Кольчуга", "Латы", "Доспех", "Панцирь",
        "Сапоги двойного прыжка", "Носки Скольжения", "Кинжал", "Меч", "Сабля",
        "Клинок", "Палаш", "Часы", "Секира", "Святая вода",
        "Крест", "Мал. Зелье Жизни", "Мал. Зелье Магии", "Бол. Зелье Жизни", "Бол. Зелье Магии",
        "Золотой", "5 Золотых", "Большое зелье", "Эликсир", "Булава",
        "Молот", "Копье", "Шлем", "Щит", "Плащ",
        "Броня Жизни", "Кнут Вампира", "Неуязвимость", "X Card", "Уровень 99",
        "Двойной опыт", "Мощь оружия", "Мешок золота", "Череп", "Реликвия"
    };

    /** Texts of the special offers, one per row of shop tab 3 (0..3). */
    static String[][] descriptions = {
        {"Макс. уровень 99"},
        {"Опыт за врагов", "растет: x2, x3...", "до x6"},
        {"Вторичное оружие", "дешевле, сильнее", "и дольше"},
        {"3000 золотых"}
    };

    /** Shop column titles; three are shown from index 0 or 1. */
    static String[] columnTitles = {"Оружие", "Броня", "Зелья", "Акции"};

    /** Names the shop panel shows for item ids 30..33 in place of a stat change. */
    static String[] specialNames = {"Набор героя", "Набор опыта", "Набор мага", "Мешок золота"};

    /**
     * Text line ranges of the scenes: row k shows lines 56 + [k][0] .. 56 + [k][1] of the text
     * resource.
     */
    static short[][] sceneLines = {
        {0, 1}, {2, 3}, {4, 5}, {6, 7}, {8, 9}, {10, 11}, {12, 13}, {14, 15},
        {16, 17}, {18, 19}, {20, 21}, {22, 23}, {24, 25}, {26, 27}, {28, 29}, {30, 31},
        {32, 33}, {34, 35}, {36, 37}, {38, 39}, {40, 41}, {42, 43}, {44, 45}
    };

    /** Projectile images by projectile kind (0..20), given to shots as Sprite.image; no code fills them. */
    static Image[] projectileImages = new Image[21];
}
