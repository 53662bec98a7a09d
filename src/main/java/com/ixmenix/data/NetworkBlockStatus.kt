package com.ixmenix.data

/**
 * État du blocage réseau : désactivé, actif, ou désiré mais pas encore
 * confirmé (PENDING).
 */
enum class NetworkBlockStatus { DISABLED, ACTIVE, PENDING }
