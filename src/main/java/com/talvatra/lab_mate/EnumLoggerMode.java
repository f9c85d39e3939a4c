/*
 * Package-private constants naming logger modes, including no logger.
 */
package com.talvatra.lab_mate;

enum EnumLoggerMode
{
	en_noLoggerConnected,
	en_nova8Logger,
	en_novaAirLogger,
	en_blackBoxLogger
}
