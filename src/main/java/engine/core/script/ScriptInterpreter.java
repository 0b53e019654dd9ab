/*
 * Runs a line-based script a frame at a time. load parses the file into token rows, and update
 * walks them from pc, testing IF lines through the Screen, skipping branches not taken, and
 * passing each command to the Screen until one reports it is unfinished. Queued scripts start in
 * turn when the current one ends. The started counter lets update notice that a command replaced
 * or ended the script.
 */
package engine.core.script;

import engine.util.TextUtils;

/**
 * 脚本机 /sc/<name>.txt, a line each:
 *   <cmd> <args...>                 a command (ints, "strings"); command 0 ends the script
 *   IF <factor> <args...> = <value> runs what follows when evalCondition(factor) is value,
 *   ELSE                            else what follows ELSE,
 *   END                             up to END
 */
public class ScriptInterpreter {
    private Screen screen;
    private boolean enabled;
    private String[] queue;
    private String name;
    private String[][] lines;
    private int pc;
    private String[] command;
    private String[] condition;
    private int started;

    public ScriptInterpreter(Screen screen, boolean enabled, int queueLength, int commandArgs, int conditionArgs) {
        this.screen = screen;
        this.enabled = enabled;
        this.queue = new String[queueLength];
    }

    public void load(String name) throws Exception {
        String[][] table = TextUtils.loadTable("/sc/" + name + ".txt");
        if (table == null) {
            throw new Exception("script not found: " + name);
        }
        this.name = name;
        this.lines = table;
    }

    // 从头执行
    public void run(String name) {
        // A new name goes through start, which loads the file and calls back here with a matching
        // name; if loading fails, the exception is printed and nothing runs.
        if (!name.equals(this.name)) {
            start(name);
            return;
        }
        pc = 0;
        started++;
        enabled = true;
    }

    public void start(String name) {
        try {
            load(name);
            run(name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 当前脚本结束后执行
    public void queue(String name) {
        // Fills the first empty slot; when every slot is taken, the name is dropped.
        for (int i = 0; i < queue.length; i++) {
            if (queue[i] == null) {
                queue[i] = name;
                return;
            }
        }
    }

    // 结束当前脚本, 然后执行排队的脚本
    public void end() {
        lines = null;
        name = null;
        started++;
        // Takes the head and shifts the remaining names one slot left, so queued scripts run in
        // the order they were queued.
        String next = queue[0];
        for (int i = 0; i < queue.length - 1; i++) {
            queue[i] = queue[i + 1];
        }
        queue[queue.length - 1] = null;
        if (next != null) {
            start(next);
        }
    }

    public void clear() {
        lines = null;
        name = null;
        started++;
        for (int i = 0; i < queue.length; i++) {
            queue[i] = null;
        }
    }

    public void close() {
        clear();
        enabled = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // 每帧执行, 直到一个命令未完成或脚本结束
    public void update() {
        while (enabled && lines != null) {
            if (pc >= lines.length) {
                end();
                continue;
            }
            String[] line = lines[pc];
            if (line[0].equals("IF")) {
                condition = line;
                int factor = Integer.parseInt(line[1]);
                // The expected value is the last field; e.g. 'IF 5 2 = 1' takes the branch when
                // evalCondition(5) returns 1.
                boolean yes = screen.evalCondition(factor) == Integer.parseInt(line[line.length - 1]);
                pc = yes ? pc + 1 : skip(pc, true);
            } else if (line[0].equals("ELSE")) {
                // Reaching ELSE means the IF branch has just run, so the else part is skipped
                // through its END.
                pc = skip(pc, false);
            } else if (line[0].equals("END")) {
                pc++;
            } else {
                command = line;
                int before = started;
                boolean done = screen.runCommand(Integer.parseInt(line[0]));
                // A command that called run, end or clear has changed started, so the new script's
                // pc must not be advanced; the loop restarts on it.
                if (before != started) {
                    continue;
                }
                if (!done) {
                    return;
                }
                pc++;
            }
        }
    }

    // 跳过分支: 到 ELSE (elseToo) 或 END 之后
    private int skip(int from, boolean elseToo) {
        // depth counts nested IFs so that only this IF's own ELSE or END stops the scan; an
        // unmatched IF skips to the end of the script.
        int depth = 0;
        for (int i = from + 1; i < lines.length; i++) {
            String k = lines[i][0];
            if (k.equals("IF")) {
                depth++;
            } else if (k.equals("END")) {
                if (depth == 0) {
                    return i + 1;
                }
                depth--;
            } else if (k.equals("ELSE") && depth == 0 && elseToo) {
                return i + 1;
            }
        }
        return lines.length;
    }

    public int commandInt(int i) {
        return Integer.parseInt(command[i + 1]);
    }

    public String commandString(int i) {
        return command[i + 1];
    }

    // 条件参数: IF <factor> <args...> = <value>
    public int conditionInt(int i) {
        // Offset 2 skips IF and the factor; e.g. in 'IF 5 7 = 1', conditionInt(0) is 7.
        return Integer.parseInt(condition[i + 2]);
    }

    public String conditionString(int i) {
        return condition[i + 2];
    }
}
