/*
 * Lets the user browse the file system in an AlertDialog, one dialog per directory. loadDirectory
 * fills fileNames for currentDir from the current mode and extension filter, and createDialog
 * lists those names. Tapping a directory reloads the listing and shows a fresh dialog, while
 * tapping any other entry, or pressing Select directory in directory mode, notifies the directory
 * listeners. The navigated flag, shared by the item handler and onCancel, keeps a dialog closed
 * for navigation from being reported as a cancel. Since the constructor loads the listing first,
 * the setters reload it to apply their changes.
 */
package net.fenrirel.android.cip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileChooserDialog
        implements DialogInterface.OnCancelListener
{

    public interface OnFileSelectedListener
    {
        void onFileSelected(File file);
    }

    public interface OnDirectorySelectedListener
    {
        void onDirectorySelected(File directory);

        void onCancel();
    }


    /**
     * When null, the dialog title shows the current directory path instead.
     */
    private String title = null;

    private final Activity activity;

    private boolean selectDirectoriesOnly;

    private String extensionFilter;

    private File currentDir;

    /**
     * Names listed by the dialog; a tapped item's index points into this array, so it must be
     * rebuilt together with currentDir.
     */
    private String[] fileNames;

    private Dialog dialog;

    /**
     * True only between a directory tap and the onCancel call that this tap causes, which clears
     * it again.
     */
    private boolean navigated = false;

    /**
     * Entry placed at the top of a listing whose directory has a parent; resolveFile maps it back
     * to that parent.
     */
    private static final String PARENT_DIR_NAME = "..";

    private ListenerList<OnDirectorySelectedListener> directoryListeners =
            new ListenerList<>();


    private ListenerList<OnFileSelectedListener> fileListeners =
            new ListenerList<>();

    private void notifyFileSelected(final File file)
    {
        fileListeners.forEach(new ListenerList.ListenerAction<OnFileSelectedListener>()
        {
            public void accept(OnFileSelectedListener listener)
            {
                listener.onFileSelected(file);
            }
        });
    }

    /**
     * ".." is only listed when currentDir has a parent, so getParentFile does not return null for
     * it here.
     */
    private File resolveFile(String fileName)
    {
        if (fileName.equals(PARENT_DIR_NAME))
        {
            return currentDir.getParentFile();
        }

        return new File(currentDir, fileName);

    }

    private void notifyDirectorySelected(final File directory)
    {
        directoryListeners.forEach(new ListenerList.ListenerAction<OnDirectorySelectedListener>()
        {
            public void accept(OnDirectorySelectedListener listener)
            {
                listener.onDirectorySelected(directory);
            }
        });
    }

    /**
     * Makes the directory current and rebuilds fileNames. A missing directory yields an empty list
     * with no ".." entry, and a null result from File.list, as for a directory that cannot be
     * listed, adds nothing beyond "..".
     */
    private void loadDirectory(File directory)
    {
        currentDir = directory;

        List<String> nameList = new ArrayList<>();

        if (directory.exists())
        {
            if (directory.getParentFile() != null)
            {
                nameList.add(PARENT_DIR_NAME);

            }

            String[] names = directory.list(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    // Unreadable entries are left out in both modes.
                    File file = new File(dir, name);
                    if (!file.canRead())
                    {
                        return false;
                    }
                    if (selectDirectoriesOnly)
                    {
                        return file.isDirectory();
                    }
                    else
                    {
                        // The filter is stored lower-cased, so the name is lowered too: with
                        // filter ".pem", "CERT.PEM" matches. A null filter accepts every name.
                        boolean endsWithFilter = (extensionFilter == null) ||
                                name.toLowerCase(Locale.ENGLISH).endsWith(extensionFilter);

                        // Directories pass whatever their extension, so the user can still
                        // navigate into them.
                        return endsWithFilter || file.isDirectory();
                    }
                }
            });
            if (names != null)
            {
                for (String name : names)
                {
                    nameList.add(name);
                }
            }
        }
        fileNames = nameList.toArray(new String[0]);
    }

    public FileChooserDialog(Activity activity, File baseDirectory)
    {
        this.activity = activity;

        // The replacement directory is not itself checked for existence.
        if (!baseDirectory.exists())
        {
            // Fall back to the external storage directory.
            baseDirectory = Environment.getExternalStorageDirectory();

        }
        // The directory is loaded here, before any filter or mode setter can run. Those setters
        // reload it, so their settings also apply to the first listing.
        loadDirectory(baseDirectory);
    }

    public FileChooserDialog(Activity activity, File baseDirectory, String title)
    {
        this(activity, baseDirectory);
        this.title = title;
    }

    public Dialog createDialog()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The title colour comes from an app colour resource, applied through an HTML font tag.
        String colorStr = SafeMoveUtils.toColorHex(activity.getResources().getColor(R.color.BittiumIceBlue));

        String titleHtml = "<font color='" + colorStr + "'>" + ((title == null) ? currentDir.getPath() : title) + "</font>";

        builder.setTitle(Html.fromHtml(titleHtml));
        if (selectDirectoriesOnly)
        {
            builder.setPositiveButton("Select directory", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (DebugConfig.loggingEnabled)
                    {
                        Log.d("SafeMove", currentDir.getPath());
                    }
                    // The Select directory button passes the current directory to the directory
                    // listeners.
                    notifyDirectorySelected(currentDir);
                }
            });
        }

        // setItems gets the current array; the handler reads the field at click time, which is the
        // same array unless a setter has reloaded the listing since this dialog was built.
        builder.setItems(fileNames, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // which is the tapped position in the array shown by this dialog.
                String fileName = fileNames[which];

                File file = resolveFile(fileName);

                if (file.isDirectory())
                {
                    loadDirectory(file);
                    // navigated must be set before cancel so that onCancel skips the cancel
                    // notification. loadDirectory must run before showDialog so the new dialog lists
                    // the new entries.
                    navigated = true;
                    // dialog here is the clicked DialogInterface, which shadows the field; cancel
                    // fires onCancel through the listener set in createDialog, and dismiss then
                    // closes it.
                    dialog.cancel();
                    dialog.dismiss();

                    // Show the directory.
                    showDialog();
                }
                else
                {
                    notifyDirectorySelected(file);
                }
            }
        });

        // builder.show both creates and displays the dialog, so the cancel listener is attached to
        // the returned dialog afterwards.
        dialog = builder.show();
        dialog.setOnCancelListener(this);

        return dialog;
    }

    /**
     * Matched as a plain suffix of the name: "xml" matches both "a.xml" and "boxml", while ".xml"
     * matches only the first.
     */
    public void setExtensionFilter(String extensionFilter)
    {
        this.extensionFilter =
                (extensionFilter == null) ? null : extensionFilter.toLowerCase(Locale.ENGLISH);
        loadDirectory(currentDir);
    }

    public void addFileListener(OnFileSelectedListener listener)
    {
        fileListeners.add(listener);
    }

    public void addDirectoryListener(OnDirectorySelectedListener listener)
    {
        directoryListeners.add(listener);
    }

    /**
     * The reload makes the next dialog list only directories, or go back to filtered files.
     */
    public void setSelectDirectoriesOnly(boolean selectDirectoriesOnly)
    {
        this.selectDirectoriesOnly = selectDirectoriesOnly;
        loadDirectory(currentDir);
    }

    /**
     * Does nothing before createDialog has run.
     */
    public void dismiss()
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }

    public void removeFileListener(OnFileSelectedListener listener)
    {
        fileListeners.remove(listener);
    }

    public void removeDirectoryListener(OnDirectorySelectedListener listener)
    {
        directoryListeners.remove(listener);
    }

    /**
     * Builds a new dialog from the current listing on each call.
     */
    public void showDialog()
    {
        createDialog().show();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Listeners get onCancel only for a cancel that navigation did not cause.
        if (!navigated)
        {
            directoryListeners.forEach(new ListenerList.ListenerAction<OnDirectorySelectedListener>()
            {
                public void accept(OnDirectorySelectedListener listener)
                {
                    listener.onCancel();
                }
            });
        }

        // Reset so the next cancel is reported again.
        navigated = false;
    }
}
