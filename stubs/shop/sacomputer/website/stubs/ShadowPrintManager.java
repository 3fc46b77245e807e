/*
 * Stand-in for Android's print service (a device): PrintManager.print records the jobs it is given
 * instead of opening the system print dialog.
 */
package shop.sacomputer.website.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
  /** The name of each job given to print, in order; kept until a test clears it. */
  public static final List<String> jobs = new ArrayList<>();

  @Implementation
  protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
    // Never runs the adapter, which Android's print spooler would lay out and write.
    jobs.add(printJobName);
    return null;
  }
}
