/*
 * Holds the game's shared static data: layout metrics derived from the small system font when the
 * class loads, menu and hint strings, direction offsets, colour values, character skill and stat
 * tables, and the help pages with their titles. The derived layout values are plain static
 * initialisers, so each is computed once from the initial values. Changing screenHeight or
 * itemSpacing later does not recompute panelY, scrollHeight or the other values built from them.
 * The items, skills and shopLists tables have no initialiser.
 */
import javax.microedition.lcdui.Font;

// 游戏常量定义类
public class GameConstants {
    // 屏幕和绘图相关常量
    static final Font gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // 字高
    static final byte fontHeight = (byte)gameFont.getHeight();
    // 行高
    static final byte rowHeight = (byte)(fontHeight + 2);
    // Y偏移量 - 确保文字在行中居中
    static final byte textOffsetY = (byte)((rowHeight - fontHeight) / 2);

    // 汉字宽度
    static final byte cjkCharWidth = (byte)gameFont.charWidth('正');
    // 汉字大小
    static final byte glyphSize = cjkCharWidth;
    // 项目间距
    static byte itemSpacing = 14;
    // 屏幕高度
    static short screenHeight = 320;
    // 面板位置
    static short panelY = (short) ((screenHeight - 204) / 2);
    // 视口高度
    static short scrollHeight = (short) ((screenHeight / 16 + 2) * 16);
    // 每行文字数量
    static final int textColumns = 210 / cjkCharWidth;
    // 文字起始X坐标
    static int textOffsetX = (240 - textColumns * cjkCharWidth) / 2;
    /**
     * Computed once at class load from screenHeight (320) and fontHeight; later changes to
     * screenHeight do not update it, same as panelY and scrollHeight.
     */
    static int textRight = screenHeight - 12 - (fontHeight * 2);

    static final String[] heroNames = {"刘备", "关羽", "张飞", "诸葛亮", "张昭", "孙权", "周瑜"};
    static final String[] tapToContinuePrompt = {"请触摸屏幕继续"};
    static final String[] systemMenuItems = {"储存", "读取", "帮助", "退出"};
    static final String[] mainMenuItems = {"开始游戏", "继续游戏", "音效设置", "游戏关于", "游戏帮助", "退出游戏"};
    /**
     * Read together with dirY at the same index. Screen Y grows downward, so up is (0,-1) and down
     * is (0,1). The opposite of direction i is (i+2)%4: 0 pairs with 2 and 1 pairs with 3, giving
     * right (1,0) and left (-1,0).
     */
    static final byte[] dirX = {0, 1, 0, -1}; // 上、右、下、左方向的X偏移量
    static final byte[] dirY = {-1, 0, 1, 0}; // 上、右、下、左方向的Y偏移量
    /**
     * Values are 0xRRGGBB with no alpha byte, the form MIDP Graphics.setColor(int) accepts. In
     * order they are red, black and white.
     */
    static final int[] colors = {0xFF0000, 0x000000, 0xFFFFFF}; // 游戏使用的颜色值
    static final byte[] eventSizes = {15, 16, 7, 9, 7, 8, 8, 8, 9, 12, 10, 9, 17, 6, 12, 10, 5, 5, 11, 14, 6, 17, 13, 6};

    /**
     * Starts as null, so any read of items before something assigns an array throws
     * NullPointerException.
     */
    static ItemEntry[] items;
    /**
     * Starts as null like items and shopLists, and needs the same assignment before any lookup.
     */
    static Skill[] skills;
    // item ids per shop; a shop event picks its row
    static short[][] shopLists;

    //角色技能表
    static final short[][][] skillTable={
		{{1,0},{2,0},{24, 3},{31 ,4},{38 ,5},{45 ,6},{66 ,8},{67 ,8}},
		{{52,7},{53 ,7},{54 ,7},{66 ,8},{67 ,8},{76 ,10}},
		{{3,0},{4  ,0},{14 ,2},{15 ,2},{32 ,4},{39 ,5},{46 ,6},{66 ,8},{67 ,8},{68 ,8},{69 ,8},{25 ,3}},
		{{55,7},{56 ,7},{57 ,7},{68 ,8},{69 ,8},{76 ,10}},
		{{5,0} ,{6  ,0},{16 ,2},{17 ,2},{26 ,3},{33 ,4},{40 ,5},{47 ,6},{68 ,8},{69 ,8}},
		{{58,7},{59 ,7},{60 ,7},{70 ,8},{71 ,8},{74 ,8},{76 ,10}},
		{{7,0} ,{8  ,0},{18 ,2},{19 ,2},{27 ,3},{34 ,4},{41 ,5},{48 ,6},{70 ,8},{71 ,8},{74 ,8}},
		{{61,7},{62 ,7},{63 ,7},{72 ,8},{73 ,8},{74 ,8},{75 ,8},{76 ,10},{77 ,10}},
		{{9,0} ,{10 ,0},{20 ,2},{21 ,2},{28 ,3},{35 ,4},{42 ,5},{49 ,6},{72 ,8},{73 ,8},{74 ,8},{75 ,8},{76 ,10},{77 ,10}},
		{{64,7},{78 ,9},{79 ,9},{72 ,8},{73 ,8},{76 ,10},{77 ,10}},
		{{11,0},{22 ,2},{29 ,3},{36 ,4},{43 ,5},{50 ,6},{80 ,9},{81 ,9},{82 ,9},{83 ,9},{84 ,9},{85 ,9}},
    };

    //角色属性表
    static final short[][] statTable = {
    {20, 12, 4, 2, 4, 2, 0, 1},
    {16, 14, 4, 3, 3, 2, 1, 0},
    {14, 20, 3, 2, 5, 4, 0, 0}
    };

    //----------------------系统相关常量-------------------------
    static final String[] saveMenuHints = {
        "可存储游戏进度",
        "读取之前的游戏进度",
        "设置音效开关",
        "查看游戏的帮助文字",
        "退出到游戏主菜单"
    };
    static final String[] mainMenuHints = {
        "查看我方队友属性状态",
        "查看并更换队友的装备",
        "查看行囊中拥有的物品",
        "查看角色当前的魔法",
        "用晶核提升技能的威力",
        "在此查看当前任务日志",
        "可存取档案，查看帮助"
    };
    /**
     * Row-parallel with helpTitles: row r here has one string per page, and helpTitles row r has
     * the same count. For example, rows 1 and 4 each have two pages in both tables.
     */
    static final String[][] helpTexts = {
        {"在商城中，可以任君挑选更强大的功能。点击商城中的选项可查看说明。"},
        {"生命：值为0时角色死亡。精力：使用魔法消耗精力。力量：决定物理攻击力。体质：决定物理防御力。魔力：决定技能攻击力。抗性：决定魔法防御力。",
         "速度：决定战斗顺序和命中率及回避率。幸运：决定暴击率。经验：达到一定值之后角色升一级。"},
        {"可查看或更换装备。武器：主要决定攻击力。盔甲：主要决定防御力。靴子：决定速度和幸运。饰品：可调节各项属性。"},
        {"可分类查看我方拥有的物品，并可以使用药品恢复生命和精力值。"},
        {"可查看我方角色当前的魔法，并可以使用治疗型魔法恢复队友的生命值。使用魔法将消耗精力值。注意！技能有四种属性！",
         "正确利用属性相克是战斗制敌的关键。"},
        {"我方所有魔法都可修炼从而获得更强威力，修炼需要消耗晶核作为触媒，晶核可通过杀死怪物或从宝箱中获得。"},
        {"对敌进行物理攻击，不消耗精力值。请选择攻击对象。"},
        {"在战斗中，可使用攻击型魔法攻击敌人，也可使用治疗型魔法恢复队友的生命。使用魔法将消耗精力值。请选择要使用的魔法"},
        {"在战斗中，可使用药品增加我方角色的属性。包括恢复状态，增加属性上限，复活我方队友等等"}
    };
    /**
     * Each row must keep the same length as the matching helpTexts row. Otherwise indexing a
     * page's title with the page number of its text would go out of bounds or drop a title.
     */
    static final String[][] helpTitles = {
        {"介绍-短代商城"},
        {"介绍说明-角色状态", "介绍说明-角色状态"},
        {"介绍说明-装备"},
        {"介绍说明-物品"},
        {"介绍说明-魔法", "介绍说明-属性相克"},
        {"介绍说明-修炼"},
        {"战斗说明-攻击"},
        {"战斗说明-魔法"},
        {"战斗说明-物品"}
    };
    /**
     * Has nine entries, the same count as the helpTexts and helpTitles rows. All entries start at
     * 0.
     */
    static byte[] hintShown = {0,0,0,0,0,0,0,0,0};
    static final String[] companyInfo = {
        "公司名:","示例软件",
        "开发工作室",
        "客服邮箱:",
        "service@company.example",
        "客服电话:","000-00000000"
    };

    /**
     * Takes screenHeight's value at class load (320) and is not tied to it afterwards.
     */
    static short maxScreenHeight = screenHeight;
}
