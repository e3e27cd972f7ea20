/*
 * Client proxy that keeps every CommonProxy behavior unchanged.
 */
package space.impact.crashtracer.proxy

class ClientProxy : CommonProxy()
