/*
 * Starts file logging at startup when a log file is configured. It can first delete old log files,
 * then installs a queue and a daily writer as a log sink and runs a daemon thread over that
 * writer. It also sets the default time zone's offset from configuration, and stops the pool at
 * shutdown.
 */
package lib;

import com.livev2.lvm.core.sql.PoolFactory;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

@Internal
public class DLoggerConfig implements Listener{
	private static byte[] randomA, randomB, randomC;
	static {
		RandomSource random = new RandomSource();
		randomA = new byte[32];
		random.nextBytes(randomA);
		randomB = new byte[randomA.length];
		random.nextBytes(randomB);
		randomC = new byte[randomA.length];
		random.nextBytes(randomC);
	}
	@Override
	public void onBegin(CollectionUtil config) {
		try{
			String logFile;
			// A non-null Log.queue means setup already ran, so a repeated call skips it.
			if (Log.queue == null && !TextScanner.isEmpty(logFile = (String) ConfigStore.getValue("dlogger", "file", null))){
				int days = (Integer) ConfigStore.getValue("dlogger", "days", -1);
				int maxSize = (Integer) ConfigStore.getValue("dlogger", "size", 104857600);
				if (days >= 0){
					// Clean up old files.
					File file = DailyLogWriter.fileFor(logFile, Calendar.getInstance());
					String baseFile = FileOps.fileExtension(file.getName());
					// The long literal keeps the product from overflowing int: seven days is
					// 604,800,000 ms, but 25 or more days would exceed the int range.
					long minimumAge = System.currentTimeMillis() - days * 86400000L;
					// The folder is missing on a first run; listFiles would then give null.
					file.getParentFile().mkdirs();
					for (File child : file.getParentFile().listFiles(new FileUtils(3, baseFile))){
						if (child.lastModified() < minimumAge){
							child.delete();
						}
					}
				}
				Log.queue = new QueueBuffer(Integer.MAX_VALUE);
				DailyLogWriter writer = new DailyLogWriter(logFile, maxSize);
				Log.addSink(new LogSink[]{writer});
				writer.rotate(false);
				Thread thread = new Thread(new LogRollTask(writer));
				thread.setName("DLogger");
				thread.setDaemon(true);
				thread.start();
			}
			TimeZone timeZone = TimeZone.getDefault();
			// The configured minutes become milliseconds, so 60 gives an offset of 3,600,000.
			timeZone.setRawOffset(((Integer) SiteConfig.getInstance().getTyped("KEY_0001_TIME_ZONE_OFFSET_MINUTE", Integer.class)).intValue() * 60000);
			TimeZone.setDefault(timeZone);
		}catch (Exception ex){
			Log.log((byte) 4, this, ex);
		}
	}
	@Override
	public void onEnd(CollectionUtil config) {
		try{
			PoolFactory.stop();
		}catch(Throwable ignored){}
	}
}
