/*
 * Direction or outcome of a phone call.
 */
package com.zentanor.maplecrmapp;

enum CallType {
    INCOMING, OUTGOING, MISSED
}
