/*
 * Records each uncaught crash and then lets the previously installed default handler run.
 * inContext captures whatever default handler exists when it is called, so it must be called
 * before this object is installed as the new default. Each crash appends the current time and the
 * full stack trace to stacktrace.txt in the app's files directory.
 */
package com.evtavik.tracker;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Пишет стек необработанного исключения в файл и передает его прежнему обработчику.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    static final String FILE_NAME = "stacktrace.txt";
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    private ExceptionHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    static ExceptionHandler inContext(Context context) {
        return new ExceptionHandler(context, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        // Opened in append mode, so reports accumulate across crashes; a write failure is
        // swallowed so the chain to the previous handler still runs.
        try (FileWriter w = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true)) {
            w.write(new Date() + "\n" + sw + "\n");
        } catch (IOException ignored) {
        }
        // Null when no default handler existed at creation; then only the report is written.
        if (previous != null)
            previous.uncaughtException(t, e);
    }
}
