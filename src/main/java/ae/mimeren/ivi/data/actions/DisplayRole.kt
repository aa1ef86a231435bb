/*
 * Categories that classifyDisplay assigns to each discovered display.
 */
package ae.mimeren.ivi.data.actions

enum class DisplayRole { Main, Passenger, Cluster, Other }
