/*
 * Lists the four health levels a CloudService can carry, Unknown among them.
 */
package ae.mimeren.ivi.data.model

enum class ServiceHealth { Up, Degraded, Down, Unknown }
