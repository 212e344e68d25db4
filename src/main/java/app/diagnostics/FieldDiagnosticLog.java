/*
 * Keeps an encrypted, size-capped diagnostic log file in the app's files directory and mirrors its
 * entries to Logcat. Public static log methods wrap each call in a LogEvent and post it to one
 * looper thread, which enable or enableWithSize start. On that thread, LogHandler passes each
 * event to debugInternal, which formats it and appends it through writeLine as one encrypted line.
 * When the file would grow past maxFileSize, rotateLog moves it aside, and a background thread
 * rewrites it decrypted into an encrypted gzip file. addToZip reads both files back into a
 * caller's zip stream, and disable deletes the text log and quits the looper, after which log
 * calls go only to Logcat.
 */
package app.diagnostics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.meter.MeterSdk;
import app.util2.CrashlyticsUtil;
import app.util2.EncryptUtils;
import vpn.service.NamedThreadFactory;
import app.util2.ParamStore;
import app.util2.SafeStringBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nielsen.metersdk.fdl.FDLSendService;

public class FieldDiagnosticLog {

    private static final String TAG = "NMS:FDL";
    private static final String logFileName = "FieldDiagnosticLog.txt";
    private static final String logFileExt = ".gz";
    private static final CrashlyticsUtil logger = CrashlyticsUtil.getInstance();

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat( "MM-dd' 'HH:mm:ss:SSS", Locale.US );
    private static final SimpleDateFormat fileStampFormat = new SimpleDateFormat( "yyyyMMddHHmmssSSS", Locale.US );

    /**
     * Reused by debugInternal for every formatted line; it is only touched on the writer thread.
     */
    private final SafeStringBuilder builder = new SafeStringBuilder();
    /**
     * Shared copy buffer for the static addToZip, which reaches it through the singleton instance.
     */
    private final byte[] copyBuffer = new byte[ 4096 ];

    /**
     * Created on the writer thread inside looperTask and cleared by the quit message. Every
     * message to the writer goes through it, and null means there is no writer to post to.
     */
    private Handler handler;
    private Service  service = null;
    private Thread   writerThread;
    /**
     * Set while a rotation thread is compressing the backup file; the rotation thread clears it
     * when it finishes.
     */
    private Thread   rotationThread = null;
    private File     logFile = null;
    private boolean  enabled = false;
    private Context  context = null;
    /**
     * Static and empty until the first startLogging call, which points it at the text log in the
     * files directory; the .bak and .gz paths are derived from it.
     */
    private static String logFilePath = "";
    /**
     * Body of the writer thread: it prepares a Looper, installs the handler under the instance
     * lock, posts an open-file message, and then loops until the quit message stops the Looper.
     */
    private Runnable looperTask = new Runnable() {
        private final String tag = "NMS:FDLRunnable";

        @Override
        public void run() {

            try {
                Looper.prepare();

                // Uses the same lock as stopAndDelete, so a disable that has already nulled
                // writerThread is seen here and no handler is installed.
                synchronized ( instance ) {
                    // Disabled before this point: no handler is installed and the thread ends.
                    if ( writerThread != Thread.currentThread() ) {
                        return;
                    }
                    handler = new LogHandler( instance );
                }

                // The first queued message opens the log file, so events posted later are written
                // only after logFile is set.
                instance.postUpdate();

                Log.d( TAG, "FDL started" );

                Looper.loop();
            }
            catch ( Exception ex ) {
                Log.e( tag, "Exception", ex );
            }

        }
    };

    /**
     * One size unit is 128 KiB (131072 bytes); every size parameter is a count of these units.
     */
    private static int sizeUnit           = 128 * 1024;
    /**
     * Only one unit until a caller enables the log, since enable sets 40 units and enableWithSize
     * sets the count it is given.
     */
    private static int maxFileSize        = sizeUnit;
    private static boolean diagnosticMode = false;

    /**
     * The single logger shared by all static methods; the constructor is private.
     */
    private static final FieldDiagnosticLog instance = new FieldDiagnosticLog();

    private FieldDiagnosticLog() {}

    /**
     * Stores the application context every time it is called, but only starts a writer thread when
     * the log is not yet enabled. Because of this, a repeated enable changes only the size
     * settings.
     */
    private void startLogging( Context context ) {
        this.context = context.getApplicationContext();
        if( !FieldDiagnosticLog.isEnabled() ) {
            Log.d( TAG, "FDL starting..." );

            logFilePath = this.context.getFilesDir().getAbsolutePath() + "/" + logFileName;
            writerThread = NamedThreadFactory.getInstance().newThread( instance.looperTask, "NMS:FDL" );
            writerThread.start();

            // Set only after the thread starts, so log calls made before this point still go
            // straight to Logcat.
            enabled = true;
        }
    }

    /**
     * Sets a cap of 40 units, which is 40 × 131072 = 5,242,880 bytes, before starting. The new
     * value applies even if the log is already running.
     */
    public static void enable( Context context  ) {
        maxFileSize = sizeUnit * 40;
        instance.startLogging( context );
    }

    /**
     * The size is logSize units; for example, 10 gives 1,310,720 bytes. No update message is
     * posted, so a running writer picks up the new cap at its next size check.
     */
    public static void enableWithSize( Context context, int logSize, boolean diagnosticMode  ) {

        maxFileSize = sizeUnit * logSize;
        FieldDiagnosticLog.diagnosticMode = diagnosticMode;
        instance.startLogging( context );
    }

    public static void disable() {
        instance.stopAndDelete();
    }

    public static boolean isEnabled() {
        return instance.enabled;
    }

    /**
     * Hands upload work to the send service, passing the reason as an extra. Nothing is zipped or
     * sent on this thread.
     */
    public static void requestUpload( Context context, String reason ) {

        Intent zipIntent = new Intent( context, FDLSendService.class );

        zipIntent.putExtra( "reason", reason );

        context.startService( zipIntent );
    }

    /**
     * Writes up to two entries into the caller's stream. The first holds the current text log,
     * decrypted line by line. The second holds the rotated .gz file, decrypted but still
     * gzip-compressed.
     */
    public static void addToZip( Context context, ZipOutputStream stream ) {

        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = null;

        try {

            File file = new File( context.getFilesDir(), FieldDiagnosticLog.logFileName );

            // build the details
            try {
                // If the text log cannot be opened, this throws before putNextEntry, so no text
                // entry is added. If decoding fails partway, the entry keeps the lines read so far
                // and is still closed.
                reader = new BufferedReader( new InputStreamReader( new BufferedInputStream( Files.newInputStream( file.toPath() ) ) ) );

                stream.putNextEntry( new ZipEntry( logFileName ) );

                try {
                    String line;
                    String decriptedData;

                    while ( (line = reader.readLine()) != null ) {
                        decriptedData = EncryptUtils.decrypt( context, line, false );
                        // Lines that decrypt to null are skipped rather than written as blanks.
                        if( decriptedData != null ) {
                            stringBuilder.setLength( 0 );
                            stream.write( stringBuilder.append( decriptedData ).append( "\r\n" ).toString().getBytes( "UTF-8" ) );
                        }
                    }

                } catch ( Exception ex ) {
                    stringBuilder.setLength( 0 );
                    Log.e( TAG, stringBuilder.append( "Exception while decoding text FDL: " ).append( ex.toString() ).toString() );
                }

                stream.closeEntry();
            } catch ( Exception ex ) {
                stringBuilder.setLength( 0 );
                Log.e( TAG, stringBuilder.append( "Exception while opening text FDL: " ).append( ex.toString() ).toString() );
            }
        } finally {
            // Close the reader
            try {
                if ( reader != null ) {
                    reader.close();
                }
            } catch ( IOException ex ) {
                stringBuilder.setLength( 0 );
                Log.e( TAG, stringBuilder.append( "Exception while closing the stream: " ).append( ex.toString() ).toString() );
            }
        }

        // Build the name of the fdl file
        stringBuilder.setLength( 0 );
        // The rotated file shares the text log's name with the .gz extension added, matching what
        // rotateLog writes.
        File fileName = new File( context.getFilesDir(), stringBuilder.append( logFileName ).append( logFileExt ).toString() );

        if( fileName.exists() ) {

            InputStream inputStream = null;
            try {
                stringBuilder.setLength( 0 );

                ZipEntry zipEntry = new ZipEntry( stringBuilder.append( logFileName ).append( logFileExt ).toString() );

                stream.putNextEntry( zipEntry );

                inputStream = Files.newInputStream( fileName.toPath() );
                inputStream = new BufferedInputStream( inputStream );
                // Removes only the encryption layer; the bytes copied into the entry are still the
                // gzip stream.
                inputStream = EncryptUtils.openDecryptStream( context, inputStream );

                int bytesRead;
                while ( (bytesRead = inputStream.read(instance.copyBuffer)) != -1 ) {
                    stream.write( instance.copyBuffer, 0, bytesRead );
                }

                inputStream.close();

                stream.closeEntry();

            } catch( Exception ex ) {
                stringBuilder.setLength( 0 );
                Log.e( TAG, stringBuilder.append( "Error while zipping FDL: " ).append( ex.toString() ).toString() );
            } finally {
                if ( inputStream != null ) {
                    try {
                        inputStream.close();
                    } catch ( IOException ex ) {
                        Log.e( TAG, "Exception while closing the stream: " + ex.toString() );
                    }
                }
            }
        }
    }

    public static boolean isDiagnosticMode() {
        return( diagnosticMode );
    }

    /**
     * Deletes the text file first and nulls logFile, so any events still handled before the quit
     * are dropped by writeLine. The rotated .gz file is not deleted here.
     */
    private void stopAndDelete() {
        if( isEnabled() ) {
            Log.d( TAG, "Disable FDL and delete file" );

            new File( logFilePath ).delete();
            logFile = null;

            // Nulling writerThread under this lock is what makes a writer that has not yet
            // installed its handler exit in looperTask.
            synchronized ( this ) {
                if ( handler != null ) {
                    // The handler itself quits the Looper and clears the handler field when it
                    // processes this message.
                    handler.sendEmptyMessage( 40003 );
                }

                if ( writerThread != null ) {
                    writerThread.interrupt();
                    writerThread = null;
                }
            }

            if ( rotationThread != null ) {
                rotationThread.interrupt();
                rotationThread = null;
            }

            enabled = false;
        }
    }

    /**
     * A size of 0 is rejected and changes nothing. Otherwise the cap becomes fdlSize units (20
     * gives 2,621,440 bytes) and an open-file message makes the writer log the new settings.
     */
    public static void updateParameters( int fdlSize, boolean diagnosticMode  ) {

        if( fdlSize != 0 ) {
            maxFileSize = sizeUnit * fdlSize;
            FieldDiagnosticLog.diagnosticMode = diagnosticMode;
            Log.d( TAG, "updateFDLParameters: Max file size: " + maxFileSize + "diagnosticMode: " + FieldDiagnosticLog.diagnosticMode );
          instance.postUpdate();
        }
        else {
            Log.e( TAG, "Invalid parameters: size = " + fdlSize + " fileName = " );
        }
    }

    /**
     * Builds a store-action intent for the send service. The intent goes to the registered
     * visitors before the reason extra is added, so visitors see it without the reason.
     */
    public static void storeLog( Context context, String reason ) {

        Intent zipIntent = new Intent( context, FDLSendService.class);
        zipIntent.setAction( "com.torvetia.metersdk.fdl.ACTION_STORE" );
        VisitorRegistry.getInstance().notifyVisitors( zipIntent );
        zipIntent.putExtra( "reason", reason );
        context.startService( zipIntent );
    }

    public static void warn( String tag, String message ) {
        FieldDiagnosticLog.warnWithCause( tag, message, null );
    }

    /**
     * When disabled, the warning goes straight to Logcat with its throwable. When enabled, Logcat
     * output happens later on the writer thread, in debugInternal.
     */
    public static void warnWithCause( String tag, String message, Throwable t ) {
        if ( !isEnabled() ) {
            Log.w( tag, message, t );
        }
        else {
            LogEvent event = new LogEvent( Level.WARNING, tag, message, t );
            instance.enqueue( event );
        }
    }

    /**
     * Runs on the writer thread from writeLine. It renames the log to .bak and recreates an empty
     * log, so new lines keep being written to the text log. A background thread then turns the
     * backup into the .gz file.
     */
    private void rotateLog() throws IOException {

        // While an earlier rotation is still running, nothing is rotated, and the caller keeps
        // appending to the current file past the cap.
        if( rotationThread != null ) {
            Log.e( TAG, "Log rotation is already in progress for some reason" );
            return;
        }

        StringBuilder builder = new StringBuilder();
        String filePath = builder.append( logFilePath ).append( ".bak" ).toString();

        File backUpFile = new File( filePath );

        // Removes any leftover backup so that the rename can take its name.
        backUpFile.delete();
        logFile.renameTo( backUpFile );
        logFile.createNewFile();

        // The runnable reuses the local builder captured from rotateLog, not the builder field.
        Runnable logRotationRunnable = new Runnable() {
            private final String tag = "LogRotationRunnable";

            @Override
            public void run() {

                OutputStream outputStream = null;
                BufferedReader reader = null;

                try {
                    try {
                        //create BufferedReader
                        reader = new BufferedReader( new InputStreamReader( new BufferedInputStream( new FileInputStream( backUpFile ) ) ) );

                        // Build the name of the fdl file
                        builder.setLength( 0 );
                        // Each rotation creates the .gz file afresh, so it holds only the most
                        // recently rotated log. The gzip layer sits inside the encryption layer.
                        outputStream = new GZIPOutputStream( EncryptUtils.openEncryptStream( context, new FileOutputStream( builder.append( logFilePath ).append( FieldDiagnosticLog.logFileExt ).toString() ) ) );

                        try {
                            String line;
                            String decriptedData;

                            while( (line = reader.readLine()) != null ) {
                                decriptedData = EncryptUtils.decrypt( context, line, false );
                                // Lines that fail to decrypt are dropped, and the rest are written
                                // as plain text with CRLF endings before compression.
                                if( decriptedData != null ) {
                                    outputStream.write( decriptedData.getBytes( "UTF-8" ) );
                                    outputStream.write( "\r\n".getBytes( "UTF-8" ) );
                                }
                            }

                        } catch ( Exception ex ) {
                            builder.setLength( 0 );
                            Log.e( tag, builder.append( "Exception while decoding text FDL: " ).append( ex.toString() ).toString() );
                        }
                    } catch ( Exception ex ) {
                        builder.setLength( 0 );
                        Log.e( tag, builder.append( "Exception while opening text FDL: " ).append( ex.toString() ).toString() );
                    } finally {
                        try {
                            // Close the output stream
                            if ( outputStream != null ) {
                                outputStream.close();
                            }

                            // Close the reader
                            if ( reader != null ) {
                                reader.close();
                            }
                        } catch ( IOException ex ) {
                            builder.setLength( 0 );
                            Log.e( tag, builder.append( "Exception while closing the stream: " ).append( ex.toString() ).toString() );
                        }

                        // The backup is deleted whether or not compression succeeded, and clearing
                        // rotationThread lets the next rotation start.
                        backUpFile.delete();

                        rotationThread = null;
                    }

                } catch ( Exception ex ) {
                    Log.e( tag, "Exception", ex );
                }
            }
        };

        rotationThread = NamedThreadFactory.getInstance().newThread( logRotationRunnable, "LogRotationRunnable" );
        rotationThread.start();
    }

    /**
     * Formats the current time as 17 digits, from year down to milliseconds.
     */
    public static String fileTimestamp() {

        Calendar calendar = Calendar.getInstance();

        Date   date  = calendar.getTime();
        String stamp = fileStampFormat.format( date.getTime() );
        return stamp;
    }

    /**
     * The per-line stamp has month, day, hours, minutes, seconds and milliseconds, with no year.
     */
    private String currentTimestamp() {
        return( timeFormat.format( new Date( System.currentTimeMillis() ) ) );
    }

    /**
     * Runs on the writer thread for each queued event. It mirrors the event to Logcat at the
     * matching level, then appends a tab-separated line of stamp, type letter, tag in angle
     * brackets, and message.
     */
    private void debugInternal( Level level, String tag, String message, Throwable t ) {
        if ( message == null ) {
            Log.e( TAG, "debugInternal(): Error - passed string is null" );
            return;
        }

        if( tag == null ) {
            tag = TAG;
        }

        // The type letter defaults to D; with a null level, nothing goes to Logcat and the line is
        // still written.
        String type = "D";
        if ( level != null ) {
            switch ( level ) {
                case WARNING:
                    Log.w( tag, message );
                    type = "W";
                    break;

                case ERROR:
                case EXCEPTION:
                    Log.e( tag, new StringBuilder( message )
                            .append( "\n" )
                            .append( Log.getStackTraceString( t ) )
                            .toString() );
                    type = "E";
                    break;

                case FATAL:
                    Log.e( tag, new StringBuilder( message )
                            .append( "\n" )
                            .append( Log.getStackTraceString( t ) )
                            .toString() );
                    type = "F";
                    break;

                case DEBUG:
                default:
                    Log.d( tag, message );
                    break;
            }
        }

        // Reuses the builder field, which is safe only because debugInternal is called from the
        // writer thread.
        builder.clear();
        builder
                .append( currentTimestamp() )
                .append( "\t" )
                .append( type )
                .append( "\t" )
                .append( "<" )
                .append( tag )
                .append( ">" )
                .append( "\t" )
                .append( message );

        writeLine( builder.toString() );

        // The stack trace and its cause's trace are each written as one further entry after the
        // message line.
        if ( t != null ) {
            writeLine( Log.getStackTraceString( t ) );

            if ( t.getCause( ) != null ) {
                writeLine( Log.getStackTraceString( t.getCause() ) );
            }
        }

        // FATAL and EXCEPTION also start an upload with the reason "fatal", and FATAL then stops
        // the services; ERROR does neither.
        if( level == Level.FATAL || level == Level.EXCEPTION ) {
            requestUpload( context, "fatal");
        }

        if( level == Level.FATAL ) {
            MeterSdk.stopServices( context );
        }
    }

    public static void debug( String tag, String message ) {
        if ( !isEnabled() ) {
            Log.d( tag, message );
        }
        else {
            LogEvent event = new LogEvent( Level.DEBUG, tag, message, null );
            instance.enqueue( event );
        }
    }

    /**
     * Splits long messages so that each logged string, prefix included, is at most 4096
     * characters. For example, a 6-character prefix gives chunks of 4090, so a 10000-character
     * message is logged as 0–4090, 4090–8180 and 8180–10000.
     */
    public static void debugChunked( String tag, String prefix, String message ) {
        int maxChunkSize = 4096 - prefix.length();

        if ( message == null || message.length() <= maxChunkSize ) {
            FieldDiagnosticLog.debug( tag, prefix + message );
        }
        else {
            int length = message.length();
            int start = 0;
            int end;

            while ( start < length ) {
                end = start + maxChunkSize;
                // When the last chunk would pass the end, the expression reduces to length, so
                // substring stops at the message's end.
                FieldDiagnosticLog.debug( tag, prefix + message.substring( start, (end > length ? ((length - start) + start) : end )) );
                start = end;
            }
        }
    }

    public static void error( String tag, String message ) {
        FieldDiagnosticLog.errorWithCause( tag, message, null );
    }

    /**
     * The error is recorded through logger.recordError whether or not the file log is enabled.
     * When the caller gives no throwable, a new Throwable with the class tag is passed there
     * instead.
     */
    public static void errorWithCause( String tag, String message, Throwable t ) {
        Throwable cause = t == null ? new Throwable( TAG ) : t;

        logger.recordError( tag, message, cause );

        if ( !isEnabled() ) {
            Log.e( tag, message, t );
        }
        else {
            LogEvent event = new LogEvent( Level.ERROR, tag, message, t );
            instance.enqueue( event );
        }
    }

    // The names callers also use for errorWithCause, debug and requestUpload.
    public static void error( String tag, String message, Throwable t ) {
        errorWithCause( tag, message, t );
    }

    public static void logException( String tag, String message, Throwable t ) {
        errorWithCause( tag, message, t );
    }

    public static void exception( String tag, String message, Throwable t ) {
        errorWithCause( tag, message, t );
    }

    public static void logError( String tag, String message, Throwable t ) {
        errorWithCause( tag, message, t );
    }

    public static void logMessage( String tag, String message ) {
        debug( tag, message );
    }

    public static void addUploadRequest( Context context, String reason ) {
        requestUpload( context, reason );
    }

    public static void fatal( String tag, String message, Throwable t ) {
        if( t == null ) {
            new Throwable( TAG );
        }

        if ( !isEnabled() ) {
            Log.e( tag, message, t );
        }
        else {
            LogEvent event = new LogEvent( Level.FATAL, tag, message, t );
            instance.enqueue( event );
        }
    }

    /**
     * Goes only to Logcat and is never written to the file.
     */
    public static void info( String tag, String message ) {
        Log.i( tag, message );
    }

    /**
     * Stores an empty string under the send-date key in ParamStore.
     */
    public static void clearLastSendDate( Context context ) {
        ParamStore.getInstance().setStringValue( context, "fdl_last_send_date", "" );
    }

    /**
     * Holds its owner through a WeakReference. If the reference has been cleared, it logs an error
     * and drops the message.
     */
    private static class LogHandler extends Handler {
        WeakReference owner;

        LogHandler( FieldDiagnosticLog owner ) {
            this.owner = new WeakReference( owner );
        }

        public void handleMessage( Message msg ) {

            try {

                FieldDiagnosticLog logger = ( (FieldDiagnosticLog) owner.get( ) );
                if ( logger != null ) {

                    LogEvent currEvent;

                    switch ( msg.what ) {

                        // A log event carried in msg.obj is formatted and written.
                        case 40001:
                            if ( msg.obj != null ) {
                                currEvent = (LogEvent) msg.obj;
                                logger.debugInternal( currEvent.level, currEvent.tag, currEvent.message, currEvent.throwable );
                            }
                            break;

                        // Posted by postUpdate at startup and after parameter changes.
                        case 40002:
                            logger.openLogFile();
                            break;

                        // Sent by stopAndDelete. Quitting the Looper ends the writer thread once
                        // this message returns.
                        case 40003:
                            Looper looper = Looper.myLooper();
                            if ( looper != null ) {
                                looper.quit();
                            }

                            // Pending events are dropped here. Clearing handler makes enqueue and
                            // postUpdate fall back to Logcat, unless the log was enabled again
                            // meanwhile and the handler is already the new writer's.
                            removeCallbacksAndMessages( null );
                            if ( logger.handler == this ) {
                                logger.handler = null;
                            }
                            break;

                        default:
                            break;
                    }
                }
                else {
                    Log.e( TAG, "Weak reference to FDL is null in FDLHandler" );
                }
            } catch ( Exception ex ) {
                Log.e( TAG, "Exception", ex );
            }
        }
    }

    /**
     * Creates the File for logFilePath if none is set yet, then writes a first entry through
     * debugInternal. That entry also runs writeLine's size check.
     */
    private void openLogFile() {
        StringBuilder builder = new StringBuilder();
        Log.d( TAG, builder.append( "Max file size: " ).append( maxFileSize ).append( ", Log File Name: " ).append( logFilePath ).append( "diagnosticMode: " ).append( diagnosticMode ).toString() );

        if ( logFile == null ) {
            builder.setLength( 0 );
            Log.d( TAG, builder.append( "Opening file: " ).append( logFilePath ).toString() );
            try {
                logFile = new File( logFilePath );
            } catch ( Exception ex ) {
                builder.setLength( 0 );
                Log.d( TAG, builder.append( "Exception opening file: " ).append( ex.toString() ).toString() );
            }
        }

        if ( logFile != null ) {
            builder.setLength( 0 );
            // A non-empty file means lines from an earlier run are kept and appended to.
            if ( logFile.length() > 0 ) {
                debugInternal( Level.DEBUG, TAG, builder.append( "Opened existing file: " ).append( logFilePath ).toString(), null );
            }
            else {
                debugInternal( Level.DEBUG, TAG, builder.append( "Opened new file: " ).append( logFilePath ).toString(), null );
            }
        }
    }

    /**
     * With no handler, nothing is posted and only errors go to Logcat.
     */
    private void postUpdate() {
        if ( handler == null ) {
            Log.e( TAG, "Handler is null" );
            Log.e( TAG, "sendUpdateMessage" );
        }
        else {
            Message msg = Message.obtain( handler, 40002 );
            // Asynchronous messages are not held back by Looper sync barriers.
            msg.setAsynchronous( true );
            handler.sendMessage( msg );
        }
    }

    private void enqueue( LogEvent event ) {
        // Reads the handler once, so a quit that clears the field between the null check and the
        // send cannot cause a null dereference.
        Handler currentHandler = this.handler;
        if ( currentHandler != null ) {
            Message msg = Message.obtain( currentHandler, 40001 );
            msg.setAsynchronous( true );
            msg.obj = event;
            currentHandler.sendMessage( msg );
        }
        else {
            Log.e( TAG, "Handler is null" );
            // With no writer, the event still reaches Logcat at error level, whatever its own
            // level.
            Log.e( event.tag, event.message, event.throwable );
        }
    }

    /**
     * Appends one encrypted line. It opens, writes, flushes and closes the file on every call, so
     * each line is on disk when the call returns.
     */
    public void writeLine( String string ) {

        if ( string == null ) {
            Log.e( TAG, "writeStringToFile(): Error - passed string is null" );
            return;
        }

        if ( logFile == null ) {
            Log.e( TAG, "Error opening file" );
            return;
        }

        StringBuilder builder = new StringBuilder();
        OutputStreamWriter oStreamWriter = null;

        try {
            // Compares the file's byte length plus the plain string's character count with the
            // cap. For example, with a cap of 131072 bytes and a file of 131000 bytes, a
            // 100-character line triggers rotation first.
            if ( ((int) logFile.length()) + string.length() > maxFileSize ) {
                Log.d( TAG, "File reached its maximum size! Zip it and start writing new file" );
                rotateLog();
            }

            //create OutputStreamWriter
            oStreamWriter = new OutputStreamWriter( new FileOutputStream( logFile, true ) );

            // The line is encrypted before writing, which is why every reader of this file
            // decrypts line by line.
            oStreamWriter.write( EncryptUtils.encrypt( context, string, false ) );

            oStreamWriter.write( "\r\n" );

        } catch ( IOException e ) {
            builder.setLength( 0 );
            Log.d( TAG, builder.append( "Exception writing string to file: " ).append( e.toString() ).toString() );
        } finally {
            if ( oStreamWriter != null ) {
                try {
                    oStreamWriter.flush();
                }
                catch ( IOException e) {
                    builder.setLength( 0 );
                    Log.d( TAG, builder.append( "Exception flushing output stream: " ).append( e.toString() ).toString() );
                }
                finally {
                    try {
                        oStreamWriter.close();
                    } catch ( IOException e ) {
                        builder.setLength( 0 );
                        Log.d( TAG, builder.append( "Exception closing output stream: " ).append( e.toString() ).toString() );
                    }
                }
            }
        }
    }

    /**
     * Immutable carrier for one call's arguments, passed to the writer thread as msg.obj.
     */
    private static class LogEvent {

        public final Level     level;
        public final String    tag;
        public final String    message;
        public final Throwable throwable;

        public LogEvent( final Level level, final String tag, final String message, final Throwable throwable ) {
            this.level = level;
            this.tag = tag;
            this.message = message;
            this.throwable = throwable;
        }
    }

    /**
     * Chooses the Logcat level and the type letter: D, W, E for ERROR and EXCEPTION, and F.
     */
    private enum Level {
        DEBUG, WARNING, ERROR, FATAL, EXCEPTION
    }
}
