package com.belrirex.neoforge.webhook;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Async queue for webhook payloads with background processing.
 * Prevents blocking the main thread and handles overflow by dropping the oldest payload.
 */
public class WebhookQueue {

    private final BlockingQueue<WebhookPayload> queue;
    private final int maxQueueSize;
    private final AtomicBoolean running;
    private final AtomicBoolean shuttingDown;
    private final Logger logger;
    private final boolean logFailures;
    private Thread consumerThread;
    private Consumer<WebhookPayload> payloadProcessor;

    public WebhookQueue(int maxQueueSize, Logger logger, boolean logFailures) {
        // Out-of-range sizes are clamped, so 5 becomes 10 and 5000 becomes 1000.
        this.maxQueueSize = Math.max(10, Math.min(maxQueueSize, 1000)); // Clamp between 10 and 1000
        this.queue = new LinkedBlockingQueue<>(this.maxQueueSize);
        this.running = new AtomicBoolean(false);
        this.shuttingDown = new AtomicBoolean(false);
        this.logger = logger;
        this.logFailures = logFailures;
    }

    /**
     * Start the background consumer thread.
     *
     * @param processor The function to process each payload
     */
    public void start(Consumer<WebhookPayload> processor) {
        // Calling start while already running does nothing, and the first processor is kept.
        if (running.get()) {
            return;
        }

        this.payloadProcessor = processor;
        running.set(true);
        shuttingDown.set(false);

        consumerThread = new Thread(this::processQueue, "BelriRex-WebhookQueue");
        // Daemon, so pending payloads never keep the JVM from exiting.
        consumerThread.setDaemon(true);
        consumerThread.start();
    }

    /**
     * Add a payload to the queue. When the queue is full, the oldest payload is dropped.
     *
     * @param payload The webhook payload to queue
     * @return true if successfully queued, false if the queue is not running or the payload could not be added
     */
    public boolean enqueue(WebhookPayload payload) {
        if (!running.get() || shuttingDown.get()) {
            if (logFailures) {
                logger.warn("Webhook queue is not running, dropping payload: {}", payload.getEventType());
            }
            return false;
        }

        if (!queue.offer(payload)) {
            if (logFailures) {
                logger.warn("Webhook queue full ({}), dropping oldest payload", maxQueueSize);
            }
            // Try to make room by removing oldest
            queue.poll();
            // With several producers another thread can take the freed slot first; then this offer
            // fails and the new payload is dropped.
            return queue.offer(payload);
        }

        return true;
    }

    /**
     * Add a retry payload to the queue.
     *
     * @param payload The payload to retry
     * @return true if successfully queued
     */
    public boolean enqueueRetry(WebhookPayload payload) {
        if (!running.get() || shuttingDown.get()) {
            return false;
        }
        // Unlike enqueue, a full queue is not trimmed here, so the retry is simply rejected.
        return queue.offer(payload);
    }

    /**
     * Shutdown the queue gracefully, waiting for pending items.
     *
     * @param timeoutMs Maximum time to wait in milliseconds
     */
    public void shutdown(long timeoutMs) {
        if (!running.get()) {
            return;
        }

        shuttingDown.set(true);

        // Wait for queue to drain
        long deadline = System.currentTimeMillis() + timeoutMs;
        // An empty queue does not mean the consumer is idle: the last payload may still be in
        // flight, and the interrupt below reaches it.
        while (!queue.isEmpty() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        running.set(false);

        if (consumerThread != null) {
            consumerThread.interrupt();
            try {
                consumerThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        int remaining = queue.size();
        if (remaining > 0 && logFailures) {
            logger.warn("Webhook queue shutdown with {} payloads remaining", remaining);
        }

        // Anything still queued after the wait is discarded.
        queue.clear();
    }

    /**
     * Force shutdown immediately without waiting.
     */
    public void shutdownNow() {
        running.set(false);
        shuttingDown.set(true);

        if (consumerThread != null) {
            consumerThread.interrupt();
        }

        int dropped = queue.size();
        queue.clear();

        if (dropped > 0 && logFailures) {
            logger.warn("Webhook queue force shutdown, dropped {} payloads", dropped);
        }
    }

    /**
     * Background thread that processes the queue.
     */
    private void processQueue() {
        while (running.get()) {
            try {
                // The timed poll makes the loop recheck running at least every 500 ms, even
                // without an interrupt.
                WebhookPayload payload = queue.poll(500, TimeUnit.MILLISECONDS);
                if (payload != null && payloadProcessor != null) {
                    try {
                        // A failing payload is logged and skipped, and the loop carries on.
                        payloadProcessor.accept(payload);
                    } catch (Exception e) {
                        if (logFailures) {
                            logger.warn("Error processing webhook payload: {}", e.getMessage());
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt while still running is ignored; only after running is cleared does
                // an interrupt end the loop.
                if (running.get()) {
                    continue;
                }
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Get the current queue size.
     */
    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Get the maximum queue size.
     */
    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    /**
     * Check if the queue is running.
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Check if the queue is shutting down.
     */
    public boolean isShuttingDown() {
        return shuttingDown.get();
    }

    /**
     * Check if the queue is empty.
     */
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Check if the queue is full.
     */
    public boolean isFull() {
        return queue.size() >= maxQueueSize;
    }

    /**
     * Get the remaining capacity.
     */
    public int getRemainingCapacity() {
        return maxQueueSize - queue.size();
    }
}
