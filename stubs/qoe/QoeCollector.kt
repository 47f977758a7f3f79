// Stand-in for the audience-measurement SDK's quality-of-experience collector.
package qoe

class QoeCollector(val id: Int)
