package com.yx.eai.server.ioworker.out;

import com.yx.eai.server.ioworker.in.StandardObjectToProcess;

/**
 * Object type of MLLPOutputWorker: the output writes each message straight to its socket.
 */
public abstract class MLLPOutputStreamProcess extends StandardObjectToProcess<byte[]> {
}
