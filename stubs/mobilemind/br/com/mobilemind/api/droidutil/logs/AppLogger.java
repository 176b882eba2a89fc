// Stand-in for the br.com.mobilemind app logger: writes to logcat and appends to app.log in the
// app's files directory (the file MailService sends).
package br.com.mobilemind.api.droidutil.logs;

import android.content.Context;
import android.util.Log;
import br.com.mobilemind.api.utils.log.MMLogger;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AppLogger implements MMLogger.Logger {

    private static final AppLogger INSTANCE = new AppLogger();
    private static File logFile;

    private AppLogger() {
    }

    public static void init(Context context) {
        logFile = new File(context.getFilesDir(), "app.log");
    }

    public static AppLogger getInstance() {
        return INSTANCE;
    }

    /** The log file, or null before init. */
    public static File getLogFile() {
        return logFile;
    }

    public static void error(Class<?> source, Throwable error, String message) {
        INSTANCE.log("ERROR", source.getSimpleName(), message, error);
    }

    @Override
    public synchronized void log(String level, String tag, String message, Throwable error) {
        String text = message == null ? String.valueOf(error) : message;
        if ("ERROR".equals(level)) {
            Log.e(tag, text, error);
        } else {
            Log.i(tag, text, error);
        }
        if (logFile == null) {
            return;
        }
        try (Writer file = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8);
             PrintWriter out = new PrintWriter(file)) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            out.println(time + " " + level + " " + tag + ": " + text);
            if (error != null) {
                error.printStackTrace(out);
            }
        } catch (IOException e) {
            Log.w("AppLogger", "cannot write " + logFile, e);
        }
    }
}
