package unnamed;

/**
 * Item, character and level tables. Every use is qualified (GameData.x). Rows of the byte shop
 * lists are {item id, count}; id -1 marks an empty row.
 */
public interface GameData {
    /**
     * The four companions; index = character (inTeam, affectionLevel, affectionPoints).
     */
    String[] characterNames = {"林雪", "秦风", "苏瑶", "石磊"};

    /**
     * Appended to the name on the profile page, followed by affectionLevels[level][2 + character].
     */
    String[] nameSuffixes = {"：技能威力+", "：精上限+", "：神上限+", "：爆击+"};

    /**
     * Kind of keepsake each companion likes (named on the skill page).
     */
    String[] giftNames = {"发簪", "兵书", "香囊", "香茶"};

    /**
     * Per affection level (0-based): [0] unused, [1] points for the next level, [2 + c] bonus of
     * character c: [2] skill power, [3] max HP, [4] max MP, [5] crit. The last row cannot be
     * passed.
     */
    int[][] affectionLevels = {
        {0, 100, 2, 10, 5, 0},
        {0, 200, 5, 30, 15, 1},
        {0, 400, 10, 60, 30, 2},
        {0, 800, 15, 100, 50, 3},
        {0, 32767, 20, 150, 80, 5}
    };

    /**
     * Per level (0-based, 50 rows): [0] max HP, [1] max MP, [2] attack, [3] defence, [4] crit,
     * [5] element gauge max, [6] EXP to the next level.
     */
    int[][] levelStats = {
        {200, 50, 20, 10, 5, 100, 30},
        {231, 58, 24, 12, 5, 110, 53},
        {264, 67, 28, 14, 5, 120, 82},
        {299, 76, 32, 16, 5, 130, 117},
        {336, 86, 37, 18, 5, 140, 158},
        {375, 96, 42, 21, 6, 150, 205},
        {416, 107, 47, 23, 6, 160, 258},
        {459, 118, 52, 26, 6, 170, 317},
        {504, 130, 58, 29, 6, 180, 382},
        {551, 142, 64, 32, 6, 190, 453},
        {600, 155, 70, 35, 7, 200, 530},
        {651, 168, 76, 38, 7, 210, 613},
        {704, 182, 82, 41, 7, 220, 702},
        {759, 196, 88, 44, 7, 230, 797},
        {816, 211, 95, 47, 7, 240, 898},
        {875, 226, 102, 51, 8, 250, 1005},
        {936, 242, 109, 54, 8, 260, 1118},
        {999, 258, 116, 58, 8, 270, 1237},
        {1064, 275, 124, 62, 8, 280, 1362},
        {1131, 292, 132, 66, 8, 290, 1493},
        {1200, 310, 140, 70, 9, 300, 1630},
        {1271, 328, 148, 74, 9, 310, 1773},
        {1344, 347, 156, 78, 9, 320, 1922},
        {1419, 366, 164, 82, 9, 330, 2077},
        {1496, 386, 173, 86, 9, 340, 2238},
        {1575, 406, 182, 91, 10, 350, 2405},
        {1656, 427, 191, 95, 10, 360, 2578},
        {1739, 448, 200, 100, 10, 370, 2757},
        {1824, 470, 210, 105, 10, 380, 2942},
        {1911, 492, 220, 110, 10, 390, 3133},
        {2000, 515, 230, 115, 11, 400, 3330},
        {2091, 538, 240, 120, 11, 410, 3533},
        {2184, 562, 250, 125, 11, 420, 3742},
        {2279, 586, 260, 130, 11, 430, 3957},
        {2376, 611, 271, 135, 11, 440, 4178},
        {2475, 636, 282, 141, 12, 450, 4405},
        {2576, 662, 293, 146, 12, 460, 4638},
        {2679, 688, 304, 152, 12, 470, 4877},
        {2784, 715, 316, 158, 12, 480, 5122},
        {2891, 742, 328, 164, 12, 490, 5373},
        {3000, 770, 340, 170, 13, 500, 5630},
        {3111, 798, 352, 176, 13, 510, 5893},
        {3224, 827, 364, 182, 13, 520, 6162},
        {3339, 856, 376, 188, 13, 530, 6437},
        {3456, 886, 389, 194, 13, 540, 6718},
        {3575, 916, 402, 201, 14, 550, 7005},
        {3696, 947, 415, 207, 14, 560, 7298},
        {3819, 978, 428, 214, 14, 570, 7597},
        {3944, 1010, 442, 221, 14, 580, 7902},
        {4071, 1042, 456, 228, 14, 590, 8213}
    };

    String[] clothingNames = {"布衣", "棉袍", "皮甲", "锁子甲", "青锋战袍", "玄铁甲", "云纹宝衣", "天蚕宝甲"};

    /**
     * Per clothes: [0] unused, [1] buy price, [2] sell price, [3] level required, [4] defence.
     */
    int[][] clothingData = {
        {0, 100, 50, 1, 2},
        {0, 300, 150, 3, 5},
        {0, 600, 300, 6, 9},
        {0, 1000, 500, 10, 14},
        {0, 1600, 800, 15, 20},
        {0, 2500, 1250, 20, 27},
        {0, 3800, 1900, 28, 35},
        {0, 5500, 2750, 36, 45}
    };

    String[] accessoryNames = {"红绳", "玉佩", "金镯", "木簪", "水晶链", "火玉戒", "土灵符", "五行珠"};

    /**
     * Per ornament: [0] unused, [1] buy price, [2] sell price, [3] crit, [4] max HP, [5] max MP,
     * [6..10] damage % of metal, wood, water, fire and earth attacks.
     */
    int[][] accessoryData = {
        {0, 80, 40, 1, 10, 0, 0, 0, 0, 0, 0},
        {0, 300, 150, 0, 30, 10, 0, 0, 0, 0, 0},
        {0, 600, 300, 2, 0, 0, 10, 0, 0, 0, 0},
        {0, 600, 300, 2, 0, 0, 0, 10, 0, 0, 0},
        {0, 600, 300, 2, 0, 0, 0, 0, 10, 0, 0},
        {0, 600, 300, 2, 0, 0, 0, 0, 0, 10, 0},
        {0, 600, 300, 2, 0, 0, 0, 0, 0, 0, 10},
        {0, 5000, 2500, 5, 100, 50, 10, 10, 10, 10, 10}
    };

    /**
     * Weapon tiers; the tier is weaponLevel.
     */
    String[] weaponNames = {"木剑", "铁剑", "青钢剑", "寒铁剑", "流光剑", "紫电剑", "青霜剑", "天罡剑"};

    /**
     * Per tier: [0] unused, [1] attack, [2] crit, [3] unused, [4] silver to upgrade to the next
     * tier, [5] essence to fill before upgrading (never 0; the last tier shows the previous one).
     */
    int[][] weaponStats = {
        {0, 5, 0, 0, 100, 50},
        {0, 12, 1, 0, 300, 150},
        {0, 22, 2, 0, 600, 300},
        {0, 35, 3, 0, 1000, 600},
        {0, 50, 5, 0, 1500, 1000},
        {0, 70, 7, 0, 2200, 1500},
        {0, 95, 9, 0, 3000, 2200},
        {0, 125, 12, 0, 0, 2200}
    };

    int weaponCount = 8;

    /**
     * GameScreen2 compares these names by reference with the same literals: 蜜饯, 安气复神符 and
     * 西湖牛肉羹 restore 精 (HP), 银耳, 回神丹 and 女儿红 restore 神 (MP), 紫玉玄霜 both.
     */
    String[] potionNames = {"蜜饯", "银耳", "安气复神符", "回神丹", "西湖牛肉羹", "女儿红", "紫玉玄霜"};

    /**
     * Per potion: [0] unused, [1] buy price, [2] sell price, [3] icon animation in sprite bank
     * 46, [4] HP %, [5] HP flat, [6] MP %, [7] MP flat.
     */
    int[][] potionData = {
        {0, 50, 25, 11, 30, 20, 0, 0},
        {0, 60, 30, 12, 0, 0, 30, 10},
        {0, 120, 60, 13, 50, 50, 0, 0},
        {0, 150, 75, 14, 0, 0, 50, 30},
        {0, 300, 150, 15, 80, 100, 0, 0},
        {0, 350, 175, 16, 0, 0, 80, 60},
        {0, 800, 400, 17, 100, 0, 100, 0}
    };

    /**
     * Shop text per potion; the price follows it.
     */
    String[] potionInfo = {
        "：恢复30%精，另加20点。",
        "：恢复30%神，另加10点。",
        "：恢复50%精，另加50点。",
        "：恢复50%神，另加30点。",
        "：恢复80%精，另加100点。",
        "：恢复80%神，另加60点。",
        "：完全恢复精和神。"
    };

    /**
     * Keepsakes (好友信物), two for each companion.
     */
    String[] jewelryNames = {"木发簪", "玉发簪", "兵书残卷", "兵法全本", "香囊", "绣金香囊", "清茶", "名贵香茶"};

    /**
     * Text per keepsake; the shop appends the price.
     */
    String[] jewelryInfo = {
        "林雪喜欢的发簪，可提升林雪的好感度。",
        "精致的玉发簪，可大幅提升林雪的好感度。",
        "秦风喜欢的兵书，可提升秦风的好感度。",
        "完整的兵法，可大幅提升秦风的好感度。",
        "苏瑶喜欢的香囊，可提升苏瑶的好感度。",
        "精美的香囊，可大幅提升苏瑶的好感度。",
        "石磊喜欢的茶叶，可提升石磊的好感度。",
        "上等的香茶，可大幅提升石磊的好感度。"
    };

    /**
     * Per keepsake: [0] unused, [1] buy price, [2] sell price, [3] affection points, [4] companion.
     */
    int[][] jewelryData = {
        {0, 200, 100, 20, 0},
        {0, 800, 400, 100, 0},
        {0, 200, 100, 20, 1},
        {0, 800, 400, 100, 1},
        {0, 200, 100, 20, 2},
        {0, 800, 400, 100, 2},
        {0, 200, 100, 20, 3},
        {0, 800, 400, 100, 3}
    };

    /**
     * The two spending-reward gift packs.
     */
    String[] giftInfo = {
        "消费达到要求即可领取：银两800、精蕴1000、蜜饯和银耳各5个。",
        "消费达到要求即可领取：银两4000、精蕴6000、安气复神符和回神丹各5个。"
    };

    /**
     * Shop stock in buy mode: clothes, ornaments, potions and keepsakes.
     */
    byte[][] shopClothes = {{0, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {5, 1}, {6, 1}, {7, 1}};
    byte[][] shopOrnaments = {{0, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {5, 1}, {6, 1}, {7, 1}};
    byte[][] shopPotions = {{0, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {5, 1}, {6, 1}};
    byte[][] shopKeepsakes = {{0, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {5, 1}, {6, 1}, {7, 1}};

    /**
     * Inventory rows of clothes, ornaments, potions and keepsakes (one per kind). These also set
     * the save record length.
     */
    int clothesCount = 8;
    int accessoryCount = 8;
    int potionCount = 7;
    int jewelryCount = 8;

    /**
     * Bytes per extra save record (60 records).
     */
    int recordSize = 1;
}
