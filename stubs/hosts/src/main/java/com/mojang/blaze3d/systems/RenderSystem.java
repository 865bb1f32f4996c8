/*
 * Stand-in for Blaze3D's RenderSystem: which thread renders, and tasks queued to run on it once the
 * current frame's GPU work is done (at the end of the frame).
 */
package com.mojang.blaze3d.systems;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RenderSystem {
    private static volatile Thread renderThread;
    private static final Queue<Runnable> FENCED_TASKS = new ConcurrentLinkedQueue<>();

    private RenderSystem() {
    }

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void queueFencedTask(Runnable task) {
        FENCED_TASKS.add(task);
    }

    /** Runs on the render thread at the end of each frame. */
    public static void executePendingTasks() {
        for (Runnable task; (task = FENCED_TASKS.poll()) != null; ) {
            task.run();
        }
    }
}
