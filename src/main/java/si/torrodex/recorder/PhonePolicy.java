/*
 * Timing and decision rules used by the recorder: fsync spacing, account refresh spacing, web
 * keep-alive and location interval.
 */
package si.torrodex.recorder;

final class PhonePolicy{
 static final long SAVE_MS=30_000, ACCOUNT_MS=10*60_000;
 static boolean saveDue(long now,long last){return now-last>=SAVE_MS;}
 /**
  * A call at the end, after recovery, or when last is 0 is always due.
  */
 static boolean accountDue(long now,long last,boolean end,boolean recovered){return end||recovered||last==0||now-last>=ACCOUNT_MS;}
 static boolean keepWebRunning(boolean recording,boolean uploading,boolean sync,boolean visible,boolean hasActive){return recording||uploading||sync||visible||hasActive;}
 static long locationInterval(int seconds){return seconds==30?30_000:seconds==60?60_000:10_000;}
}
