package com.belnelia.base.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs "am" command lines in-process: each "am start", "am startservice" or "am broadcast" is
 * turned into an Intent (-n, -a, -d, -t, -c, -f and -e/--es/--ei/--ez/--el extras) and started from
 * the given context. Commands that travel hidden are Base64 (UTF-8) of the plain command line.
 */
public class AmUtils {

    private static final String TAG = "AmUtils";

    /**
     * The plain command line of a hidden command; a command line that is already plain ("am ...")
     * comes back as it is, anything else gives "".
     */
    public static String getHiddenCmd(String cmd) {
        if (TextUtils.isEmpty(cmd)) {
            return "";
        }
        String trimmed = cmd.trim();
        if (trimmed.startsWith("am ")) {
            return trimmed;
        }
        try {
            String plain = new String(Base64.decode(trimmed, Base64.DEFAULT), Charset.forName("UTF-8")).trim();
            if (plain.startsWith("am ")) {
                return plain;
            }
        } catch (IllegalArgumentException ignored) {
        }
        LogUtil.w(TAG, "not a command: " + cmd);
        return "";
    }

    /**
     * Splits cmd on sep and runs every sub-command in order. Returns false when one of them could
     * not be run.
     */
    public static boolean execCmd(Context context, String cmd, String sep) {
        if (TextUtils.isEmpty(cmd)) {
            return false;
        }
        boolean ok = true;
        String[] parts = TextUtils.isEmpty(sep) ? new String[]{cmd} : cmd.split(java.util.regex.Pattern.quote(sep));
        for (String part : parts) {
            if (!TextUtils.isEmpty(part.trim())) {
                ok &= execOne(context, part.trim());
            }
        }
        return ok;
    }

    private static boolean execOne(Context context, String line) {
        List<String> args = tokenize(line);
        if (args.size() < 2 || !"am".equals(args.get(0))) {
            LogUtil.w(TAG, "not an am command: " + line);
            return false;
        }
        String verb = args.get(1);
        Intent intent = new Intent();
        try {
            for (int i = 2; i < args.size(); i++) {
                String opt = args.get(i);
                if ("-n".equals(opt)) {
                    intent.setComponent(ComponentName.unflattenFromString(args.get(++i)));
                } else if ("-a".equals(opt)) {
                    intent.setAction(args.get(++i));
                } else if ("-d".equals(opt)) {
                    intent.setDataAndType(Uri.parse(args.get(++i)), intent.getType());
                } else if ("-t".equals(opt)) {
                    intent.setDataAndType(intent.getData(), args.get(++i));
                } else if ("-c".equals(opt)) {
                    intent.addCategory(args.get(++i));
                } else if ("-f".equals(opt)) {
                    intent.addFlags(Integer.decode(args.get(++i)));
                } else if ("-e".equals(opt) || "--es".equals(opt)) {
                    intent.putExtra(args.get(i + 1), args.get(i + 2));
                    i += 2;
                } else if ("--ei".equals(opt)) {
                    intent.putExtra(args.get(i + 1), Integer.parseInt(args.get(i + 2)));
                    i += 2;
                } else if ("--el".equals(opt)) {
                    intent.putExtra(args.get(i + 1), Long.parseLong(args.get(i + 2)));
                    i += 2;
                } else if ("--ez".equals(opt)) {
                    intent.putExtra(args.get(i + 1), Boolean.parseBoolean(args.get(i + 2)));
                    i += 2;
                } else if ("--user".equals(opt)) {
                    i++;
                } else if (!opt.startsWith("-")) {
                    intent.setDataAndType(Uri.parse(opt), intent.getType());
                }
            }
        } catch (RuntimeException e) {
            LogUtil.w(TAG, "bad am command: " + line + " (" + e + ")");
            return false;
        }
        LogUtil.d(TAG, "am " + verb + " " + intent);
        try {
            if ("start".equals(verb) || "start-activity".equals(verb)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if ("startservice".equals(verb) || "start-service".equals(verb)) {
                context.startService(intent);
            } else if ("broadcast".equals(verb)) {
                context.sendBroadcast(intent);
            } else {
                LogUtil.w(TAG, "unknown am verb: " + verb);
                return false;
            }
            return true;
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "am " + verb + " failed: " + e);
            return false;
        }
    }

    /**
     * Splits on white space; text in double quotes stays one argument.
     */
    private static List<String> tokenize(String line) {
        List<String> args = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    args.add(cur.toString());
                    cur.setLength(0);
                    any = false;
                }
            } else {
                cur.append(c);
                any = true;
            }
        }
        if (any) {
            args.add(cur.toString());
        }
        return args;
    }
}
