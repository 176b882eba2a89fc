// Stand-in for the br.com.mobilemind REST client: lets Kotlin write WsExecutor(context) without a
// type argument (a generic constructor call could not infer T). WsExecutor<Any>(context) still
// picks the constructor.
package br.com.mobilemind.api.droidutil.rest

import android.content.Context

fun WsExecutor(context: Context): WsExecutor<Any> = WsExecutor<Any>(context)
