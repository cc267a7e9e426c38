package com.drarano.mydlink.controller;

/** Set on Common.debugListener to follow the tunnel library's debugging. */
public interface IDebugListener {
}
