/*
 * Runs doInBackground on a shared, bounded thread pool and delivers the outcome to the main
 * thread. execute moves the task from PENDING to RUNNING, calls onPreExecute on the calling
 * thread, stores the parameters in the worker and submits the FutureTask that wraps it. When the
 * future completes, its done hook posts either a result or a cancel message to one main-looper
 * handler, which calls finish (and so onPostExecute) or onCancelled. All instances share the
 * executor and handler, and a second execute on the same instance throws.
 */
package com.alrotra.in.g;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask<Params, Progress, Result>
{
    // ///////////////////////////////////////////////////////////////////////////
    // thread pool
    // ///////////////////////////////////////////////////////////////////////////
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);
    private static final ThreadFactory threadFactory = new ThreadFactory()
    {
        // Numbering starts at 1 and is atomic because pool threads can be created from several
        // submitting threads at once, giving names LeAsyncTask #1, #2 and so on.
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable runnable)
        {
            return new Thread(runnable, "LeAsyncTask #" + threadNumber.getAndIncrement());
        }
    };
    private static final ThreadPoolExecutor executor;

    static
    {
        // With 10 core threads and a 10-slot queue, a burst of 25 long tasks runs 10 at once,
        // queues 10 and starts 5 extra threads, which exit after 20 idle seconds; only with 256
        // threads busy and a full queue is the oldest queued task dropped, and a dropped task
        // never runs or calls back.
        executor = new ThreadPoolExecutor(10, 256, 20L, TimeUnit.SECONDS, workQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    // ///////////////////////////////////////////////////////////////////////////
    // internal handler
    // ///////////////////////////////////////////////////////////////////////////
    private static final InternalHandler handler = new InternalHandler();

    /**
     * Bound to the main looper, so onPostExecute, onProgressUpdate and onCancelled run on the UI
     * thread whatever thread posted the message.
     */
    private static final class InternalHandler
        extends Handler
    {
        private InternalHandler()
        {
            super(Looper.getMainLooper());
        }

        public void handleMessage(Message msg)
        {
            TaskMessage taskMessage = (TaskMessage) msg.obj;
            switch(msg.what)
            {
                case MESSAGE_POST_RESULT:
                    // A result message carries one element, the result, which may be null.
                    taskMessage.task.finish(taskMessage.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    taskMessage.task.onProgressUpdate(taskMessage.data);
                    break;
                case MESSAGE_CANCEL:
                    taskMessage.task.onCancelled();
                default:
                    break;
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // internal constants
    // ///////////////////////////////////////////////////////////////////////////
    private static final int MESSAGE_POST_RESULT = 0x01;
    private static final int MESSAGE_POST_PROGRESS = 0x02;
    private static final int MESSAGE_CANCEL = 0x03;

    // ///////////////////////////////////////////////////////////////////////////
    // static structs
    // ///////////////////////////////////////////////////////////////////////////
    public static class TaskMessage<Data>
    {
        /**
         * The posting task travels with its payload so the single static handler knows which
         * instance to call back.
         */
        private final BackgroundTask task;
        private final Data[] data;

        TaskMessage(BackgroundTask task, Data... data)
        {
            this.task = task;
            this.data = data;
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // states
    // ///////////////////////////////////////////////////////////////////////////
    public static enum Status
    {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that {@link BackgroundTask#onPostExecute} has
         * finished.
         */
        FINISHED,
    }

    /**
     * Written as RUNNING by execute on the caller's thread and as FINISHED by finish on the main
     * thread; volatile so each thread sees the other's write.
     */
    private volatile Status status = Status.PENDING;

    public final Status getStatus()
    {
        return status;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // methods can override
    // ///////////////////////////////////////////////////////////////////////////
    protected void onPreExecute()
    {
    }

    /**
     * Runs on a pool thread with the parameters given to execute; if it throws, the cause is
     * logged and onPostExecute receives null.
     */
    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result)
    {
    }

    protected void onProgressUpdate(Progress... values)
    {
    }

    protected void onCancelled()
    {
    }

    // ///////////////////////////////////////////////////////////////////////////
    // cancel
    // ///////////////////////////////////////////////////////////////////////////
    public final boolean isCancelled()
    {
        return future.isCancelled();
    }

    /**
     * Delegates to the FutureTask: returns false if the task already completed, and with interrupt
     * true also interrupts a running doInBackground. A successful cancel leads to onCancelled on
     * the main thread instead of onPostExecute.
     */
    public final boolean cancel(boolean interrupt)
    {
        return future.cancel(interrupt);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // the worker
    // ///////////////////////////////////////////////////////////////////////////
    private static abstract class TaskWorker<Params, Result> implements Callable<Result>
    {
        /**
         * Set by execute before the future is submitted; handing the future to the executor makes
         * this write visible to the pool thread that calls call.
         */
        private Params[] params;

        public Params[] getParams()
        {
            return params;
        }

        public void setParams(Params[] params)
        {
            this.params = params;
        }
    }

    private final TaskWorker<Params, Result> worker = new TaskWorker<Params, Result>()
    {
        @Override
        public Result call()
        {
            return doInBackground(getParams());
        }
    };

    private final FutureTask<Result> future = new FutureTask<Result>(worker)
    {
        @Override
        protected void done()
        {
            // get does not block here because done runs only after the future has completed.
            Result result = null;

            try
            {
                result = get();
            }
            catch(InterruptedException e)
            {
                Logger.warn("LeAsyncTask", "e:" + e);
            }
            catch(CancellationException e)
            {
                // A cancelled task goes to onCancelled and skips finish, so onPostExecute is not
                // called for it.
                sendMessage(MESSAGE_CANCEL);
                return;
            }
            catch(ExecutionException e)
            {
                // doInBackground threw; the task still posts a null result.
                Logger.warn("LeAsyncTask", "e:" + e);
            }

            sendMessage(MESSAGE_POST_RESULT, result);
        }
    };

    // ///////////////////////////////////////////////////////////////////////////
    // start the task
    // ///////////////////////////////////////////////////////////////////////////
    public final BackgroundTask<Params, Progress, Result> execute(Params... params)
    {
        if(status != Status.PENDING)
        {
            switch(status)
            {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:" + " the task has already been executed "
                        + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        // Status changes before onPreExecute, so even a repeat execute from inside onPreExecute is
        // rejected.
        status = Status.RUNNING;
        // Runs synchronously and completes before the work is submitted.
        onPreExecute();
        worker.setParams(params);
        executor.execute(future);
        return this;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // finish the task
    // ///////////////////////////////////////////////////////////////////////////
    private void finish(Result result)
    {
        try
        {
            if(isCancelled())
            {
                onPostExecute(null);
            }
            else
            {
                onPostExecute(result);
            }
        }
        catch(Exception e)
        {
            // exceptions thrown by onPostExecute are ignored
        }

        // Reached even when onPostExecute throws, because its exceptions are swallowed above.
        status = Status.FINISHED;
    }

    /**
     * Wraps this task and the payload in a TaskMessage and queues it on the main-thread handler;
     * the message id picks which callback runs there.
     */
    public void sendMessage(int messageId, Result... data)
    {
        TaskMessage<Result> message = new TaskMessage<Result>(this, data);
        handler.obtainMessage(messageId, message).sendToTarget();
    }
}
