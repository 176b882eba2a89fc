// Stand-in for the br.com.mobilemind mail helper: instead of mailing by itself, it hands the
// database backup or the AppLogger log file to the device's mail app through an ACTION_SEND
// chooser.
package br.com.mobilemind.api.maildroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import br.com.mobilemind.api.droidutil.logs.AppLogger;
import java.io.File;

public class MailService {

    private final Context context;

    public MailService(Context context) {
        this.context = context;
    }

    public void sendDatabaseBackup(String location) {
        send(new File(location), "application/octet-stream", "Backup do banco de dados", "Enviar backup");
    }

    public void showReportDialog() {
        File log = AppLogger.getLogFile();
        if (log == null) {
            log = new File(context.getFilesDir(), "app.log");
        }
        send(log, "text/plain", "Relatório de logs", "Enviar logs");
    }

    private void send(File file, String mimeType, String subject, String chooserTitle) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        Intent chooser = Intent.createChooser(send, chooserTitle);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
