/*
 * Shows one shared, non-cancelable loading dialog: repeated show calls reuse it, and hide
 * dismisses it and drops the reference.
 */
package com.ralledor.mobile.tracker.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.ralledor.mobile.tracker.R

class LoadingDialog{
    companion object{
        private var dialog:AlertDialog? = null

        fun show(context: Context){
            if (dialog==null){
                dialog = AlertDialog.Builder(context)
                    .setMessage(R.string.loading)
                    .setCancelable(false)
                    .create()
            }
            dialog?.show()
        }

        fun hide(){
            dialog?.dismiss()
            // Clearing it lets the next show build a new dialog from the Context it is given.
            dialog=null
        }
    }

}
