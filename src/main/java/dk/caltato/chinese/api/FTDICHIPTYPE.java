/*
 * Plain enum of chip type constants, including CDC and NONE.
 */
package dk.caltato.chinese.api;

enum  FTDICHIPTYPE {
	FT232RL,
	FT2232C,
	FT232H,
	FT2232D,
	FT2232HL,
	FT4232HL,
	FT230X,
	CDC,
	NONE
}
