public class GameText
{
    /**
     * Shown six lines at a time by showHelp, which scrolls through the rest.
     */
    public static String[] helpLines =
    {
        "方向键选择命令", "确定键执行命令", "搜索寻找物品线索", "行动询问或战斗",
        "物品可使用装备", "两项线索能推断", "左软键打开菜单", "右软键返回",
        "找出真相破案"
    };

    /**
     * [0] is the hint at the foot of the status page, [1] to [6] the names of its values.
     */
    public static String[] statusLabels =
    {
        "右软键返回", "体力", "精力", "攻击", "防御", "武器", "防具"
    };
}
