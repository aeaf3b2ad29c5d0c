/*
 * Commands are answered at once, on the caller's thread, from the in-memory Phone state;
 * libsuperuser writes them to a running su process and calls the listener back later.
 */
package eu.chainfire.libsuperuser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stand-in for libsuperuser's Shell (eu.chainfire.libsuperuser), which runs commands in a root
 * shell on the phone. There is no phone here, so {@link Phone} plays a rooted one in memory: its
 * overlays, its files under /system/app and whether it was rebooted. It answers the commands the
 * app sends from that state, keeps every command in order, and never runs one on this machine.
 */
public class Shell {

    public interface OnCommandResultListener {
        void onCommandResult(int commandCode, int exitCode, List<String> output);
    }

    /** The phone: rooted unless a run or a test says otherwise. */
    public static class Phone {
        public static boolean rooted = true;
        public static boolean rebooted = false;
        /** Overlay package to its state, in install order. */
        public static final Map<String, Overlay> overlays = new LinkedHashMap<>();
        /** Full paths of the files under /system/app. */
        public static final TreeSet<String> files = new TreeSet<>();
        /** Every command given, in order. */
        public static final List<String> commands = new ArrayList<>();

        public static class Overlay {
            public final String target;
            public boolean enabled;

            public Overlay(String target, boolean enabled) {
                this.target = target;
                this.enabled = enabled;
            }
        }

        private static String cwd = "/";

        public static synchronized void reset() {
            rooted = true;
            rebooted = false;
            overlays.clear();
            files.clear();
            commands.clear();
            cwd = "/";
        }

        public static synchronized void addOverlay(String pkg, String target, boolean enabled) {
            overlays.put(pkg, new Overlay(target, enabled));
        }

        /** Runs one command line (with ;, && and ||) and returns its exit code. */
        static synchronized int run(String line, List<String> out) {
            commands.add(line);
            List<String> words = new ArrayList<>();
            int exit = 0;
            String operator = ";";
            for (String token : tokenize(line)) {
                if (token.equals(";") || token.equals("&&") || token.equals("||")) {
                    exit = runIf(operator, exit, words, out);
                    operator = token;
                    words = new ArrayList<>();
                } else {
                    words.add(token);
                }
            }
            return runIf(operator, exit, words, out);
        }

        private static int runIf(String operator, int lastExit, List<String> words, List<String> out) {
            boolean run = operator.equals(";") || (operator.equals("&&") == (lastExit == 0));
            return run && !words.isEmpty() ? runWords(words, out) : lastExit;
        }

        private static int runWords(List<String> w, List<String> out) {
            String program = w.get(0);
            String first = w.size() > 1 ? w.get(1) : "";
            String last = w.get(w.size() - 1);
            switch (program) {
                case "cmd":
                    if (first.equals("overlay") && w.size() == 3 && w.get(2).equals("list")) return list(out);
                    if (first.equals("overlay") && w.size() == 4) return setEnabled(w.get(2), last, out);
                    break;
                case "pm":
                    if (first.equals("install")) return install(last, out);
                    if (first.equals("uninstall")) return uninstall(last, out);
                    break;
                case "cp":
                    return copy(w.get(w.size() - 2), last, out);
                case "cd":
                    // cd is taken unchecked, even to a directory that doesn't exist.
                    cwd = first;
                    return 0;
                case "rm":
                    for (String pattern : w.subList(1, w.size())) {
                        if (!pattern.startsWith("-")) remove(pattern);
                    }
                    return 0;
                case "test":
                    // Only test -e is understood; any other test gives 1.
                    return first.equals("-e") && exists(last) ? 0 : 1;
                case "echo":
                    out.add(String.join(" ", w.subList(1, w.size())));
                    return 0;
                case "reboot":
                    rebooted = true;
                    return 0;
                // mount and chmod change nothing here and always succeed.
                case "mount":
                case "chmod":
                    return 0;
            }
            // Anything not simulated fails with 127, the status sh gives for a missing command.
            out.add(program + ": unknown command: " + String.join(" ", w));
            return 127;
        }

        private static int list(List<String> out) {
            Map<String, List<String>> byTarget = new LinkedHashMap<>();
            for (Map.Entry<String, Overlay> e : overlays.entrySet()) {
                byTarget.computeIfAbsent(e.getValue().target, k -> new ArrayList<>())
                        .add((e.getValue().enabled ? "[x] " : "[ ] ") + e.getKey());
            }
            for (Map.Entry<String, List<String>> e : byTarget.entrySet()) {
                out.add(e.getKey());
                out.addAll(e.getValue());
                out.add("");
            }
            return 0;
        }

        private static int setEnabled(String action, String pkg, List<String> out) {
            Overlay overlay = overlays.get(pkg);
            if (overlay == null || !(action.equals("enable") || action.equals("disable"))) {
                out.add("Error: no overlay package " + pkg);
                return 1;
            }
            overlay.enabled = action.equals("enable");
            return 0;
        }

        /** An overlay apk here is a placeholder whose "target=" line names its target. */
        private static int install(String path, List<String> out) {
            File apk = new File(path);
            if (!apk.isFile()) {
                out.add("Failure [INSTALL_FAILED_INVALID_URI]");
                return 1;
            }
            String target = "android";
            try {
                for (String line : Files.readAllLines(apk.toPath(), StandardCharsets.UTF_8)) {
                    if (line.startsWith("target=")) target = line.substring("target=".length()).trim();
                }
            } catch (IOException e) {
                out.add("Failure [INSTALL_FAILED_INVALID_APK]");
                return 1;
            }
            String pkg = apk.getName().replaceAll("\\.apk$", "");
            overlays.put(pkg, new Overlay(target, false));
            out.add("Success");
            return 0;
        }

        private static int uninstall(String pkg, List<String> out) {
            boolean removed = overlays.remove(pkg) != null;
            out.add(removed ? "Success" : "Failure [DELETE_FAILED_INTERNAL_ERROR]");
            return removed ? 0 : 1;
        }

        /** cp -rf 'folder/.' dir: the folder lies on this machine, its copy on the phone. */
        private static int copy(String source, String dir, List<String> out) {
            File folder = new File(source.endsWith("/.") ? source.substring(0, source.length() - 2) : source);
            String[] names = folder.list();
            if (names == null) {
                out.add("cp: " + source + ": No such file or directory");
                return 1;
            }
            for (String name : names) files.add(dir + "/" + name);
            return 0;
        }

        private static void remove(String pattern) {
            String base = pattern.startsWith("/") ? "" : (cwd.endsWith("/") ? cwd : cwd + "/");
            String regex = (base + pattern).replace(".", "\\.").replace("*", "[^/]*");
            // Patterns only know *, matching within one path segment, and a match removes
            // everything under it.
            files.removeIf(f -> f.matches(regex) || f.matches(regex + "/.*"));
        }

        private static boolean exists(String path) {
            return files.contains(path) || files.stream().anyMatch(f -> f.startsWith(path + "/"));
        }

        /** Words as sh reads them: quotes and backslashes taken off, ; && || apart. */
        private static List<String> tokenize(String line) {
            List<String> tokens = new ArrayList<>();
            StringBuilder word = null;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\'') {
                    int end = line.indexOf('\'', i + 1);
                    word = word == null ? new StringBuilder() : word;
                    word.append(line, i + 1, end);
                    i = end;
                } else if (c == '\\' && i + 1 < line.length()) {
                    word = word == null ? new StringBuilder() : word;
                    word.append(line.charAt(++i));
                } else if (Character.isWhitespace(c) || c == ';' || c == '&' || c == '|') {
                    if (word != null) tokens.add(word.toString());
                    word = null;
                    if (c == ';') tokens.add(";");
                    if ((c == '&' || c == '|') && i + 1 < line.length() && line.charAt(i + 1) == c) {
                        tokens.add("" + c + c);
                        i++;
                    }
                } else {
                    word = word == null ? new StringBuilder() : word;
                    word.append(c);
                }
            }
            if (word != null) tokens.add(word.toString());
            return tokens;
        }
    }

    public static class SU {
        /**
         * Reports the Phone.rooted flag instead of probing for a working su as libsuperuser does.
         */
        public static boolean available() {
            return Phone.rooted;
        }
    }

    public static class Builder {
        /**
         * The shell name is ignored; every command goes to the simulated Phone.
         */
        public Builder setShell(String shell) {
            return this;
        }

        public Interactive open() {
            return new Interactive();
        }
    }

    /** Runs each batch at once and hands the listener the output of the whole batch. */
    public static class Interactive {
        public void addCommand(String command, int code, OnCommandResultListener listener) {
            addCommand(new String[]{command}, code, listener);
        }

        public void addCommand(List<String> commands, int code, OnCommandResultListener listener) {
            addCommand(commands.toArray(new String[0]), code, listener);
        }

        public void addCommand(String[] commands, int code, OnCommandResultListener listener) {
            List<String> output = new ArrayList<>();
            int exitCode = 0;
            for (String command : Arrays.asList(commands)) {
                int exit = Phone.run(command, output);
                // The batch's exit code is its last non-zero one, or 0; libsuperuser echoes $?
                // after the batch, so exits 1 then 0 give 1 here but 0 there.
                exitCode = exit != 0 ? exit : exitCode;
            }
            listener.onCommandResult(code, exitCode, output);
        }
    }
}
