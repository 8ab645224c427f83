package com.jsyn.util;

/** Stand-in for JSyn's transport model, which a streaming thread is handed; nothing here reads it. */
public class TransportModel {
}
