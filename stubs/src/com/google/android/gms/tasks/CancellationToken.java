// Stand-in for Google Play services Tasks: lets a caller cancel a request. The stand-in's
// requests answer at once, so nothing is ever cancelled.
package com.google.android.gms.tasks;

public class CancellationToken {
}
