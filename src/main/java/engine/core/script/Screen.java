package engine.core.script;

/**
 * 脚本的执行者: answers the conditions and runs the commands of a script
 */
public interface Screen {
    int evalCondition(int factor);

    // true once the command has finished; false: ask again next frame
    boolean runCommand(int cmd);
}
