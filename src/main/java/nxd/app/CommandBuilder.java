package nxd.app;

import java.util.ArrayList;
import java.util.List;

import nxd.common.Roots;
import nxd.common.Settings;
import database.lib.Strings;

public class CommandBuilder {

    private static CommandBuilder instance = null;

    private Settings settings;

    public volatile boolean ready = false;
    public volatile boolean preservePaths = false;
    public volatile boolean solid = false;
    public volatile boolean showInfo = false;
    public volatile boolean showOutput = false;
    public volatile String users = "";
    public volatile String extra = "";
    public volatile String password = "";
    public volatile int threads = 0;

    private String cached = "";

    private CommandBuilder() {
        settings = Settings.getDefault();
    }

    public static CommandBuilder getInstance() {
        if (instance == null) {
            instance = new CommandBuilder();
        }
        return instance;
    }

    public String dpArg() {
        return "-dp";
    }

    // Builds the argument list and caches it as one line.
    public synchronized void refresh() {
        // When not ready, only -dp is produced and all other flags and fields are ignored.
        if (!ready) {
            cached = dpArg();
            return;
        }
        List<String> args = new ArrayList<>();
        if (ready) args.add("-ep");
        if (!ready) args.add("-dp");
        if (solid) args.add("-bs");
        if (showInfo) args.add("-bi");
        if (showOutput) args.add("-bo");
        if (threads > 0) args.add("ct:" + threads);

        users = Strings.trim(users);
        for (String u : users.split("\\s+")) {
            // Splitting an empty string yields one empty token, which this check drops, so no bare
            // "u:" is added.
            if (!Strings.isEmpty(u)) args.add("u:" + u);
        }

        if (Strings.isNotEmpty(password)) args.add("pb:" + password);

        // With solid set, threads 4 and users "a b", this gives "-ep -bs ct:4 u:a u:b".
        cached = Strings.join(args, " ");
    }

    public synchronized String summary(int total) {
        if (!ready) return dpArg();
        // Formats before update, so fd reflects the settings as they were before this total is
        // recorded.
        String fd = settings.format(total);
        settings.update(total);
        StringBuilder sb = new StringBuilder();
        // Flag changes made since the last refresh are not included until refresh runs again.
        sb.append(cached);
        if (!Strings.isEmpty(fd)) {
            sb.append(" fd:").append(fd);
        }
        for (String rd : Roots.get().names()) {
            sb.append(" rd:").append(rd);
        }
        return sb.toString();
    }
}
