/*
 * Shows AlertDialogs whose buttons call back into the page's JavaScript. getInstance must be
 * called first, because it stores the activity in a static field that every dialog builder and
 * runJavascript read. Each later call to getInstance replaces that activity. Each button listener
 * passes its callback name to runJavascript, which turns it into a "javascript:" href and hands it
 * to the activity's web API as JSON. Title and message are set only when they are non-null, so a
 * null one is left off the dialog.
 */
package com.obvanex.appcloud.core.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appmill_s301.R;

import org.json.JSONObject;

public final class DialogHelper {
    /**
     * Created lazily on the first getInstance call and reused after that; it holds no state of its
     * own.
     */
    private static DialogHelper instance = null;
    /**
     * Shared by all methods, including the static ones. It is null until getInstance is first
     * called, and each call overwrites it, so dialogs attach to the activity passed most recently.
     */
    private static AppcloudActivity activity;

    public static DialogHelper getInstance(AppcloudActivity appcloudActivity) {
        if (instance == null) {
            instance = new DialogHelper();
        }
        activity = appcloudActivity;
        return instance;
    }

    /**
     * One button labelled from R.string.sure; pressing it runs okCallback. With a null okCallback
     * the button only closes the dialog.
     */
    public final void showDialog(String title, String message, final String okCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                runJavascript(okCallback);
            }
        });
        builder.create().show();
    }

    /**
     * Two buttons with resource labels, each running its own callback; a null callback makes that
     * button just close the dialog.
     */
    public final void showConfirmDialog(String title, String message, final String okCallback, final String cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                runJavascript(okCallback);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                runJavascript(cancelCallback);
            }
        });
        builder.create().show();
    }

    public final void showDialogWithButtons(String title, String message, String okText, String cancelText, final String okCallback, final String cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        // A null label falls back to the resource text. getText returns a CharSequence, so
        // toString makes both branches yield a String.
        String okLabel = (okText == null ? activity.getText(R.string.sure) : okText).toString();
        String cancelLabel = (cancelText == null ? activity.getText(R.string.cancel) : cancelText).toString();
        builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                runJavascript(okCallback);
            }
        });
        builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                runJavascript(cancelCallback);
            }
        });
        builder.create().show();
    }

    /**
     * Static and without buttons, so no script runs; it depends on getInstance having set activity
     * earlier.
     */
    public static void showMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        builder.create().show();
    }

    // Runs the callback right away; the dialog itself has no buttons.
    public static void showDialogAndRunScript(String title, String message, final String callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        runJavascript(callback);
        builder.create().show();
    }

    public final void showDialogWithOk(String title, String message, String okText, final String okCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                runJavascript(okCallback);
            }
        };
        // okText is replaced only for the button label; the listener captures okCallback, not
        // okText.
        if (okText == null) {
            okText = activity.getText(R.string.sure).toString();
        }
        builder.setPositiveButton(okText, okListener);
        builder.create().show();
    }

    // Calls the named JavaScript function by opening a "javascript:" link.
    public static void runJavascript(String functionName) {
        // A null name is ignored, which is why dialogs built with a null callback do nothing on
        // click.
        if (functionName != null) {
            // For "onOk" this gives "javascript:onOk()", sent as
            // {"href":"javascript:onOk()","target":""}. Because "()" is appended, only a bare
            // function name works and no arguments can be passed.
            String href = "javascript:" + functionName + "()";
            JSONObject json = new JSONObject();
            try {
                json.put("href", href);
                json.put("target", "");
                activity.uiHolder.webApi.open(json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
