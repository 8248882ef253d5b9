package com.mojang.authlib;

/** Stand-in del estado de firma de las texturas en authlib. No es authlib real. */
public enum SignatureState {
    UNSIGNED,
    SIGNED
}
