/*
 * Declares the four constants a Canal can take, with no further behavior.
 */
package uy.prinera.nextelapp

enum class Canal { LIBRE, PIDIENDO, HABLO, OCUPADO }
