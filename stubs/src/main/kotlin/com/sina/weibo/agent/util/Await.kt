// Stand-in for the com.sina.weibo.agent plug-in: waits for a reply from the hosted extension.
package com.sina.weibo.agent.util

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.future.await

suspend fun <T> await(future: CompletableFuture<T>): T = future.await()
