package com.renrilin.crypto.digest

/**
 * What a [HashStrategy] gives back: the encoded hash and the salt it used.
 */
class PasswordHashStrategyResult(val hash: String, val salt: ByteArray?)
