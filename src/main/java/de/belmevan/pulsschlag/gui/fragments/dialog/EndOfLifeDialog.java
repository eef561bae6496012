/*
 * Builds a modal alert whose only button opens the store listing for a package name read from
 * string resources. The builder and the fragment are both made non-cancelable, so back presses and
 * outside taps do not close it.
 */
package de.belmevan.pulsschlag.gui.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.util.PlayStoreUtils;

public class EndOfLifeDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The package name is read once here and captured by the click listener below.
        final String packageName = getString(R.string.endoflife_package_name);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.endoflife_title)
                .setMessage(R.string.endoflife_message)
                .setPositiveButton(R.string.endoflife_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PlayStoreUtils.openForPackage(packageName, getActivity());
                    }
                }).setCancelable(false);

        // Create the AlertDialog object and return it
        setCancelable(false);
        return builder.create();
    }
}
