/*
 * Checks and translates computed-field expressions. syntaxChecker and toSql both parse the script
 * into a Call and check it, and toSql then renders it as SQL. Call.parse splits a call's arguments
 * at commas outside nested parentheses and single quotes. check compares the argument count with
 * the function's params and recurses into arguments that are calls themselves. sql renders
 * arguments recursively and hands the rest to operand, which lets through only quoted texts,
 * numbers, operators, keywords and identifiers found in the given column set.
 */
package kd.epm.epdm.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epdm.common.analytics.funcs.SyntaxCheckerResult;

/**
 * The functions a computed query field may use: its template ("?" a parameter to fill), the number of
 * parameters it takes (a negative number: at least that many) and what it does. An expression is a call of
 * one, whose parameters are calls, field codes, numbers, texts in single quotes and comparisons of them.
 */
public enum EpdmQueryFuncsEnum {

    IF("IF(?,?,?)", 3, "条件判断：条件成立取第二个参数，否则取第三个参数。"),
    CONCAT("CONCAT(?,?)", -2, "连接两个或多个文本。"),
    SUBSTR("SUBSTR(?,?,?)", 3, "截取文本：从第二个参数的位置起，取第三个参数个字符。"),
    ROUND("ROUND(?,?)", 2, "四舍五入到第二个参数位小数。"),
    ABS("ABS(?)", 1, "取绝对值。"),
    UPPER("UPPER(?)", 1, "转为大写。"),
    LOWER("LOWER(?)", 1, "转为小写。"),
    COLASMD("COLASMD(?)", 1, "把字段作为度量。");

    /**
     * Words operand passes without looking them up in the columns, so "a is null" needs no column
     * named is or null.
     */
    private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "null", "is", "like", "in");

    private final String template;

    private final int params;

    private final String remark;

    EpdmQueryFuncsEnum(String template, int params, String remark) {
        this.template = template;
        this.params = params;
        this.remark = remark;
    }

    public String getTemplate() {
        return template;
    }

    public String getRemark() {
        // The message key comes from the ordinal, so inserting or reordering constants moves each
        // remark onto another translation.
        return ResManager.loadKDString(remark, "EpdmQueryFuncsEnum_" + ordinal(), "epm-epdm-common");
    }

    /** The function of the name (any case). */
    public static EpdmQueryFuncsEnum getBy(String name) {
        for (EpdmQueryFuncsEnum func : values()) {
            if (func.name().equalsIgnoreCase(name == null ? null : name.trim())) {
                return func;
            }
        }
        // An unknown name ends here rather than returning null, so check and sql never work with a
        // missing function.
        throw new KDBizException(String.format(ResManager.loadKDString("不支持的函数：%s。", "EpdmQueryFuncsEnum_9", "epm-epdm-common"), name));
    }

    /** Whether the script is a well-formed call of this function, its parameters well formed too. */
    public SyntaxCheckerResult syntaxChecker(String script) {
        try {
            Call call = Call.parse(script.trim());
            // A known name of another function fails here, e.g. IF.syntaxChecker("ABS(x)"); an
            // unknown one makes getBy throw, and the catch below turns that into a failed result.
            if (call == null || getBy(call.name) != this) {
                return new SyntaxCheckerResult(false, String.format(ResManager.loadKDString("函数表达式配置错误：%s。", "EpdmQueryFuncsEnum_10", "epm-epdm-common"), script));
            }
            // check also validates nested calls, so an error deep in the expression comes back
            // through the same catch.
            call.check();
            return new SyntaxCheckerResult(true, null);
        } catch (KDBizException e) {
            return new SyntaxCheckerResult(false, e.getMessage());
        }
    }

    /** The script as SQL over the table of the columns: IF a CASE, COLASMD its field, the others the database's own functions. */
    public static String toSql(String script, Set<String> columns) {
        Call call = Call.parse(script.trim());
        if (call == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("函数表达式配置错误：%s。", "EpdmQueryFuncsEnum_10", "epm-epdm-common"), script));
        }
        // Checking first lets sql take parts by position, e.g. IF's three, without running past
        // the list.
        call.check();
        return call.sql(columns);
    }

    /** A call NAME(arg, ...), its arguments as written. */
    private static final class Call {

        private final String name;

        private final List<String> args;

        private Call(String name, List<String> args) {
            this.name = name;
            this.args = args;
        }

        /** The call the text is, or null when it is none. */
        static Call parse(String text) {
            int open = text.indexOf('(');
            // The name is the trimmed text before the first parenthesis and may hold only letters
            // and underscores; "(a)" (open at 0), "x+1" and "ABS(x)+1" are no calls and give null.
            if (open < 1 || !text.endsWith(")") || !text.substring(0, open).trim().matches("[A-Za-z_]+")) {
                return null;
            }
            List<String> args = new ArrayList<>();
            int depth = 0;
            boolean quoted = false;
            StringBuilder arg = new StringBuilder();
            // Scans between the first parenthesis and the final one, which must close it: in
            // "F(a)(b)" the inner ")" takes depth below zero and throws.
            for (int i = open + 1; i < text.length() - 1; i++) {
                char c = text.charAt(i);
                if (c == '\'') {
                    // A quote only toggles, so the doubled quote in 'it''s' closes and reopens the
                    // text and still leaves it balanced.
                    quoted = !quoted;
                } else if (!quoted && c == '(') {
                    depth++;
                } else if (!quoted && c == ')') {
                    depth--;
                    if (depth < 0) {
                        throw unbalanced(text);
                    }
                } else if (!quoted && depth == 0 && c == ',') {
                    args.add(arg.toString().trim());
                    arg.setLength(0);
                    continue;
                }
                arg.append(c);
            }
            if (depth != 0 || quoted) {
                throw unbalanced(text);
            }
            // "ABS()" gives no arguments, not one empty one, so check reports the count; "F(a,)"
            // still adds an empty last argument, which check refuses.
            if (arg.length() > 0 || !args.isEmpty()) {
                args.add(arg.toString().trim());
            }
            return new Call(text.substring(0, open).trim(), args);
        }

        private static KDBizException unbalanced(String text) {
            return new KDBizException(String.format(ResManager.loadKDString("表达式%s的括号或引号不匹配。", "EpdmQueryFuncsEnum_11", "epm-epdm-common"), text));
        }

        void check() {
            EpdmQueryFuncsEnum func = getBy(name);
            // A negative params is a minimum: CONCAT's -2 takes CONCAT(a,b,c) but refuses
            // CONCAT(a).
            boolean fits = func.params < 0 ? args.size() >= -func.params : args.size() == func.params;
            if (!fits || args.stream().anyMatch(String::isEmpty)) {
                throw new KDBizException(String.format(ResManager.loadKDString("函数%1$s的参数个数不对：%2$s。", "EpdmQueryFuncsEnum_12", "epm-epdm-common"), func.name(), func.template));
            }
            // Only arguments that are calls are checked here; fields are looked up only by
            // operand, so an unknown field passes syntaxChecker and fails in toSql.
            for (String arg : args) {
                Call inner = parse(arg);
                if (inner != null) {
                    inner.check();
                }
            }
        }

        /**
         * Renders the arguments first, inner calls recursively and the rest through operand, then
         * wraps them in the function's SQL.
         */
        String sql(Set<String> columns) {
            List<String> parts = new ArrayList<>();
            for (String arg : args) {
                Call inner = parse(arg);
                parts.add(inner != null ? inner.sql(columns) : operand(arg, columns));
            }
            EpdmQueryFuncsEnum func = getBy(name);
            if (func == IF) {
                // IF(a>0,'y','n') renders as case when a > 0 then 'y' else 'n' end.
                return "case when " + parts.get(0) + " then " + parts.get(1) + " else " + parts.get(2) + " end";
            }
            // COLASMD renders as its one argument unchanged; any other function keeps its name in
            // lower case, e.g. ROUND(amt,2) becomes round(amt, 2).
            return func == COLASMD ? parts.get(0) : func.name().toLowerCase(Locale.ROOT) + "(" + String.join(", ", parts) + ")";
        }

        /** An operand as SQL: field codes must be columns; texts, numbers and operators pass; nothing else does. */
        private static String operand(String text, Set<String> columns) {
            StringBuilder sql = new StringBuilder();
            // Each token follows optional blanks: a quoted text with doubled quotes, a signed
            // number, an identifier, a two-character comparison or a one-character operator; the
            // two-character forms come first so ">=" is not split.
            java.util.regex.Matcher token = java.util.regex.Pattern.compile("\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][A-Za-z0-9_]*|<>|>=|<=|!=|[=<>+\\-*/])").matcher(text);
            int end = 0;
            while (token.lookingAt()) {
                String part = token.group(1);
                // The lookup uses the lower-cased identifier, so columns must hold lower-case
                // names, and the field is written lower-cased.
                if (part.matches("[A-Za-z_][A-Za-z0-9_]*") && !KEYWORDS.contains(part.toLowerCase(Locale.ROOT))) {
                    if (!columns.contains(part.toLowerCase(Locale.ROOT))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("数据表中没有字段：%s。", "EtlDataViewHelper_3", "epm-epdm-business"), part));
                    }
                    part = part.toLowerCase(Locale.ROOT);
                }
                sql.append(sql.length() == 0 ? "" : " ").append(part);
                end = token.end();
                // Narrowing the region makes the next lookingAt start where this token ended, so
                // tokens may have only blanks between them.
                token.region(end, text.length());
            }
            // Anything not tokenized rejects the operand; "a % b" stops at % and fails.
            if (!text.substring(end).trim().isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("函数表达式配置错误：%s。", "EpdmQueryFuncsEnum_10", "epm-epdm-common"), text));
            }
            return sql.toString();
        }
    }
}
