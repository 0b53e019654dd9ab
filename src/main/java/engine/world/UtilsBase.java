package engine.world;

/**
 * 工具基类 (GameUtils)
 */
public class UtilsBase {
}
