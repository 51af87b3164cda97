/*
 * Finds the view ancestry behind a dialog button or list-item click. A framework AlertDialog is
 * handled directly and the androidx AlertDialog through reflection; null is returned when the view
 * is missing or ignored.
 */
package io.heap.autocapture.capture.util

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import io.heap.autocapture.ViewAutocaptureSource
import io.heap.core.api.model.NodeInfo
import io.heap.core.logs.HeapLogger

internal object DialogUtils {

  fun getButtonAncestryFromDialog(
    dialog: DialogInterface,
    whichButton: Int
  ): List<NodeInfo>? {
    // Non-framework dialogs go through reflection, so androidx need not be on the classpath. Any
    // other dialog type yields a null button.
    val button: View? =
      if (dialog is AlertDialog) {
        dialog.getButton(whichButton)
      } else {
        getAndroidxAlertDialog(dialog)?.run {
          javaClass.getMethod("getButton", Int::class.java)
            .invoke(this, whichButton) as? View
        }
      }
    // An ignored button gives null, the same as a missing one, so no ancestry is built.
    return if (button != null && !ViewUtils.shouldIgnore(button)) {
      ViewUtils.buildAncestryForView(button)
    } else {
      null
    }
  }

  fun getListItemAncestryFromDialog(
    dialog: DialogInterface,
    position: Int
  ): List<NodeInfo>? {
    val listView =
      if (dialog is AlertDialog) {
        dialog.listView
      } else {
        getAndroidxAlertDialog(dialog)?.run {
          javaClass.getMethod("getListView").invoke(this) as? ListView
        }
      }

    val listItem = try {
      // A null convertView makes the adapter build a new item view for the position. An
      // out-of-range position throws, which is logged and turned into null.
      listView?.adapter?.getView(position, null, listView)
    } catch (t: Throwable) {
      HeapLogger.trace(
        "Value of position ($position) does not correspond to a valid list item position. Event will not be captured.",
        ViewAutocaptureSource.sourceInfo.name,
        t
      )
      null
    }

    return if (listItem == null ||
      ViewUtils.shouldIgnore(listItem) ||
      listView == null ||
      ViewUtils.shouldIgnore(listView)
    ) {
      null
    } else {
      ViewUtils.buildAncestryForView(listItem, listView)
    }
  }

  private fun getAndroidxAlertDialog(dialog: DialogInterface): Any? {
    return try {
      // The class is loaded by name. If it is absent, or the dialog is not an instance of it, a
      // trace is logged and null is returned.
      Class.forName("androidx.appcompat.app.AlertDialog")
    } catch (e: ClassNotFoundException) {
      HeapLogger.trace(
        "Unable to find androidx.appcompat.app.AlertDialog.",
        ViewAutocaptureSource.sourceInfo.name,
        e
      )
      null
    }?.run {
      if (isAssignableFrom(dialog.javaClass)) {
        cast(dialog)
      } else {
        HeapLogger.trace(
          "Dialog type (${dialog.javaClass.name}) not recognized. Event will not be captured.",
          ViewAutocaptureSource.sourceInfo.name
        )
        null
      }
    }
  }
}
