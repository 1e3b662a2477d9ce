package unnamed;

/**
 * Shared constant tables: stages, elements, wipes, tutorials, skills and script key prompts.
 * Every use is qualified (Renderable.x); the implementing classes read nothing unqualified.
 */
public interface Renderable {
    /**
     * Map id of each stage index. Event paths pad it to two digits, findIndex searches it, and
     * ItemData.stageCount is its length.
     */
    int[] stageMapIds = {13, 14, 16, 17, 23, 30, 33, 39, 40, 50, 56, 60, 65, 67, 70, 71, 72, 73, 310};

    /**
     * Stage file (a pack) per stage index: "/map" + map id.
     */
    String[] stageFiles = {
        "/map13", "/map14", "/map16", "/map17", "/map23", "/map30", "/map33", "/map39", "/map40", "/map50",
        "/map56", "/map60", "/map65", "/map67", "/map70", "/map71", "/map72", "/map73", "/map310"
    };

    /**
     * Two per stage: [2s] tileset entry in /47, [2s+1] background entry in /47 or -1 for none.
     */
    int[] stageTilesets = {
        0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1,
        0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1, 0, -1
    };

    boolean[] stageFlags = {
        false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false
    };

    /**
     * Title banner frame per stage, -1 for no banner.
     */
    int[] stageTitleFrames = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Weather/effect bits per stage (16 flyers, 2 waves, 4 snow, 0x80 snow2, 8 sparkles).
     */
    int[] stageEffectFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Sound entry in /49 played on each stage, -1 for silence.
     */
    int[] mapMusic = {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};

    /**
     * Sprite bank slot to load per object type (-1 none); types past the end load nothing.
     */
    int[] objectSpriteIndex = {0, 14, 24, 29, -1, -1, 28};

    /**
     * Frame data given to sprite bank 0 part by part after loading.
     */
    int[] baseFrameData = {};

    /**
     * The five elements; index = element slot (keys 2, 7, 4, 9, 6).
     */
    String[] attributeNames = {"金", "木", "水", "火", "土"};

    /**
     * Fill colours for the scene wipe, one picked at random.
     */
    int[] wipeColors = {0x000000, 0x1c1c3c, 0x3c1c1c};

    /**
     * Tutorial steps [tutorial][step] = {allowed key mask (-1 all), mode that completes the step,
     * cursor required there (-1 any, -2 only advanceStep())}. Started by script op 23 (20..29).
     */
    int[][][] tutorialSteps = {
        // 0: character menu and status
        {{-1, 102, -1}, {-1, 103, -1}, {-1, 8, -1}},
        // 1: skill tree
        {{-1, 102, -1}, {-1, 107, -1}, {-1, 8, -1}},
        // 2: element panel
        {{-1, 128, -1}, {-1, 8, -1}},
        // 3: weapon upgrade
        {{-1, 102, -1}, {-1, 105, -1}, {-1, 110, -1}, {-1, 8, -1}},
        // 4: change clothes and ornaments
        {{-1, 102, -1}, {-1, 105, -1}, {-1, 108, -1}, {-1, 109, -1}, {-1, 8, -1}},
        // 5: potions
        {{-1, 102, -1}, {-1, 106, -1}, {-1, 111, -1}, {-1, 8, -1}},
        // 6: companions and their skills
        {{-1, 102, -1}, {-1, 104, -1}, {-1, 126, -1}, {-1, 8, -1}},
        // 7: shop
        {{-1, 99, -1}, {-1, 129, -1}, {-1, 8, -1}},
        // 8: help
        {{-1, 99, -1}, {-1, 100, -1}, {-1, 8, -1}},
        // 9: current task
        {{-1, 102, -1}, {-1, 8, -1}}
    };

    /**
     * Hint line shown for each tutorial step, same shape as tutorialSteps.
     */
    String[][] tutorialTexts = {
        {"按右软键打开人物菜单", "选择【状态】查看人物属性", "按右软键返回游戏"},
        {"按右软键打开人物菜单", "选择【技能】学习新技能", "学会后设为快捷键，按右软键返回"},
        {"按*键打开五行面板", "按数字键选择属性，*键返回"},
        {"按右软键打开人物菜单", "选择【装备】", "选择【武器升级】，按住5键注入精蕴", "按右软键返回游戏"},
        {"按右软键打开人物菜单", "选择【装备】", "选择【防具更换】", "选择衣服或饰品进行装备", "按右软键返回游戏"},
        {"按右软键打开人物菜单", "选择【物品】", "选择【恢复药品】，按5键使用", "按右软键返回游戏"},
        {"按右软键打开人物菜单", "选择【辅助】查看同伴", "选择【技能】设置同伴技能快捷键", "按右软键返回游戏"},
        {"按左软键打开系统菜单", "选择【商店】买卖物品", "按右软键返回游戏"},
        {"按左软键打开系统菜单", "选择【游戏帮助】查看说明", "按右软键返回游戏"},
        {"按右软键打开人物菜单查看当前任务", "按右软键返回游戏"}
    };

    /**
     * Skills 0..9 belong to the hero's skill tree, 10..13 to the companions (10 + character).
     */
    String[] skillNames = {
        "疾风斩", "旋风斩", "烈焰刀", "寒冰刃", "破军式", "雷霆击", "金刚护体",
        "九天雷动", "不动明王", "万剑归心", "冰心诀", "裂石拳", "回春术", "流星箭"
    };

    String[] skillDescriptions = {
        "快速向前斩击，伤害敌人。",
        "挥剑旋转，攻击身边的敌人。",
        "以火焰之力劈砍，伤害较高。与寒冰刃二选一。",
        "以寒冰之力出招，伤害较高。与烈焰刀二选一。",
        "蓄力重击，击退前方敌人。",
        "召唤雷电攻击前方敌人。与金刚护体二选一。",
        "一段时间内防御力提升。与雷霆击二选一。",
        "引天雷连续攻击敌人，需先学会雷霆击。",
        "以罡气震开周围的敌人，需先学会金刚护体。",
        "万剑齐发，攻击全屏敌人。",
        "林雪以寒气冰冻前方敌人。",
        "秦风重拳击地，震伤周围敌人。",
        "苏瑶施法为主角回复精。",
        "石磊射出连箭，攻击远处敌人。"
    };

    /**
     * Per skill: [0] power % of attack, [1] cooldown frames, [2] level required, [3] 1 = passive
     * (a timed buff), [4] MP cost, [5] buff duration frames, [6] effect value (skill 6: defence
     * bonus; with power 0, a heal in % of max HP).
     */
    int[][] skillInfo = {
        {120, 20, 1, 0, 5, 0, 0},
        {150, 30, 3, 0, 10, 0, 0},
        {200, 40, 6, 0, 15, 0, 0},
        {200, 40, 6, 0, 15, 0, 0},
        {250, 50, 10, 0, 20, 0, 0},
        {300, 60, 15, 0, 25, 0, 0},
        {0, 360, 15, 1, 30, 360, 30},
        {400, 80, 20, 0, 35, 0, 0},
        {350, 80, 20, 0, 35, 0, 0},
        {500, 120, 28, 0, 50, 0, 0},
        {200, 60, 1, 0, 20, 0, 0},
        {220, 60, 1, 0, 20, 0, 0},
        {0, 90, 1, 0, 25, 0, 30},
        {240, 60, 1, 0, 30, 0, 0}
    };

    /**
     * Key mask that resumes a paused script; the prompt for n is string 698 + n. Entries 0..7
     * have their own prompts (698..705); 8 and 9 wait for the confirm keys.
     */
    int[] pauseKeys = {262176, 49232, 2048, 2, 8, 128, 512, 1, 327712, 327712};
}
