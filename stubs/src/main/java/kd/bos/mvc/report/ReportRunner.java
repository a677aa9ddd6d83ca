package kd.bos.mvc.report;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.log.api.AppLogInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MemoryDB;

/**
 * Stand-in for the platform's client, the start: loads a data file into the stand-in
 * database and runs a script of user actions on report forms, printing each line and what the user
 * would see after it. Script lines: {@code open <formId> [key=value ...]}, {@code set <field> <value>},
 * {@code f7 <field>}, {@code query}, {@code op <operateKey>}, {@code click <key>},
 * {@code close <actionId> <text>}, {@code show [field ...]}; {@code #} starts a comment.
 */
public class ReportRunner {

    public static void main(String[] args) throws IOException {
        List<String> script = Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8);
        System.out.print(run(Path.of(args[0]), script));
    }

    /** Runs the script against the data file and returns all the text the run prints. */
    public static String run(Path dataFile, List<String> scriptLines) {
        MemoryDB.load(dataFile);
        StringBuilder out = new StringBuilder();
        ReportView view = null;
        for (String raw : scriptLines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                out.append(line).append('\n');
                continue;
            }
            out.append("> ").append(line).append('\n');
            String[] words = line.split("\\s+", 3);
            if (!"open".equals(words[0]) && view == null) {
                out.append("  error: no form is open\n");
                continue;
            }
            int logCount = ServiceFactory.logEntries().size();
            if ("open".equals(words[0])) {
                try {
                    view = new ReportView(words[1], params(words.length > 2 ? words[2] : ""));
                } catch (IllegalArgumentException e) {
                    view = null;
                    out.append("  error: ").append(e.getMessage()).append('\n');
                    continue;
                }
            }
            Map<String, String> fields = view.fieldTexts();
            Set<String> hidden = view.hiddenKeys();
            Set<String> disabled = view.disabledKeys();
            List<String> grid = filterGridColumns(view);
            List<String> lines = new ArrayList<>();
            try {
                lines.addAll(perform(view, words));
            } catch (KDBizException | IllegalArgumentException e) {
                view.showErrorNotification(e.getMessage());
            }
            lines.addAll(0, view.takeMessages());
            view.fieldTexts().forEach((key, text) -> {
                if (!Objects.equals(fields.get(key), text)) {
                    lines.add(key + " = " + (text.isEmpty() ? "(empty)" : text));
                }
            });
            addChanges(lines, "hidden", view.hiddenKeys(), hidden);
            addChanges(lines, "shown", hidden, view.hiddenKeys());
            addChanges(lines, "disabled", view.disabledKeys(), disabled);
            addChanges(lines, "enabled", disabled, view.disabledKeys());
            if (!grid.equals(filterGridColumns(view))) {
                lines.add("commonfs: " + String.join(", ", filterGridColumns(view)));
            }
            List<String> updated = view.takeUpdated();
            if (!updated.isEmpty()) {
                lines.add("updated: " + String.join(", ", updated));
            }
            List<AppLogInfo> log = ServiceFactory.logEntries();
            for (AppLogInfo entry : log.subList(logCount, log.size())) {
                lines.add("log: " + entry.getBizObjID() + " " + entry.getOpName() + ": " + entry.getOpDescription());
            }
            lines.forEach(text -> out.append("  ").append(text).append('\n'));
        }
        return out.toString();
    }

    /** Runs one line on the view; returns lines to print that the view does not record itself. */
    private static List<String> perform(ReportView view, String[] words) {
        String arg = words.length > 1 ? words[1] : null;
        String rest = words.length > 2 ? words[2] : null;
        switch (words[0]) {
        case "open" -> view.open();
        case "set" -> view.getModel().setValue(arg, "null".equals(rest) ? null : rest);
        case "f7" -> view.f7(arg);
        case "query" -> view.query();
        case "op" -> view.operate(arg);
        case "click" -> view.click(arg);
        case "close" -> view.close(arg, rest != null && rest.startsWith("{") ? JSON.parseObject(rest) : rest);
        case "show" -> {
            List<String> lines = new ArrayList<>();
            Map<String, String> texts = view.fieldTexts();
            List<String> keys = arg == null ? new ArrayList<>(texts.keySet()) : List.of((arg + " " + Objects.toString(rest, "")).trim().split("\\s+"));
            for (String key : keys) {
                String state = (view.hiddenKeys().contains(key) ? " (hidden)" : "") + (view.disabledKeys().contains(key) ? " (disabled)" : "");
                lines.add(key + " = " + (texts.get(key).isEmpty() ? "(empty)" : texts.get(key)) + state);
            }
            return lines;
        }
        default -> {
            return List.of("error: unknown command " + words[0]);
        }
        }
        return List.of();
    }

    /** The field names of the common filter grid's columns. */
    private static List<String> filterGridColumns(ReportView view) {
        List<String> names = new ArrayList<>();
        FilterGrid grid = view.getControl("commonfs");
        for (Map<String, Object> column : grid.getFilterColumns()) {
            names.add(String.valueOf(column.get("fieldName")));
        }
        return names;
    }

    private static void addChanges(List<String> lines, String label, Set<String> now, Set<String> before) {
        Set<String> added = new TreeSet<>(now);
        added.removeAll(before);
        if (!added.isEmpty()) {
            lines.add(label + ": " + String.join(", ", added));
        }
    }

    /** {@code key=value} pairs; a value may be JSON with spaces inside brackets; a value in [ ] becomes a JSON array. */
    private static Map<String, Object> params(String text) {
        Map<String, Object> params = new LinkedHashMap<>();
        int depth = 0;
        StringBuilder token = new StringBuilder();
        for (char c : (text + " ").toCharArray()) {
            if (Character.isWhitespace(c) && depth == 0) {
                if (token.length() > 0) {
                    String pair = token.toString();
                    int eq = pair.indexOf('=');
                    String value = pair.substring(eq + 1);
                    params.put(pair.substring(0, eq), value.startsWith("[") ? JSON.parseArray(value) : value);
                    token.setLength(0);
                }
                continue;
            }
            depth += c == '{' || c == '[' ? 1 : c == '}' || c == ']' ? -1 : 0;
            token.append(c);
        }
        return params;
    }
}
