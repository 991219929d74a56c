/*
 * Maps numeric module type codes to short descriptive entries held in one read-only map. The class
 * has no methods, so callers read modulesDict directly and look up a code themselves.
 */
package dps.software.paradroid.ui

class ModuleTypesArray {
    /**
     * Each value holds three elements: a model name, a second label that related models share, and
     * an Int. The list type is List<Any>, so callers must cast each element by its position. Keys
     * run sparsely from 2 to 226, and looking up an absent code with get returns null. Some codes
     * repeat a model name, for example 59 and 142, and 147 and 148. Among the shown entries, any
     * two that share the second label also share the Int, which ranges from 0 to 5.
     */
    val modulesDict: Map<Int, List<Any>> = mapOf(
        2 to listOf("DGP-NE96", "EVO192", 0),
        5 to listOf("EVO192", "EVO192", 0),
        16 to listOf("DNE-K07", "KeypadLCD", 1),
        17 to listOf("K641LX", "KeypadLCD", 1),
        20 to listOf("K07C", "KeypadLCD", 1),
        21 to listOf("DGP-LSN4", "Noname", 3),
        22 to listOf("VDMP3", "Noname", 3),
        24 to listOf("DGP-ACM12", "ACM", 5),
        27 to listOf("DGP2-641/BL", "KeypadLCD", 1),
        29 to listOf("DGP2-648", "KeypadLCD", 1),
        30 to listOf("EVO641", "KeypadLCD", 1),
        31 to listOf("EVO641F", "KeypadLCD_R", 1),
        32 to listOf("DM50", "PIR", 4),
        33 to listOf("DM60", "PIR", 4),
        35 to listOf("DM70", "PIR", 4),
        37 to listOf("DG85", "PIR", 4),
        39 to listOf("NVX80", "PIR", 4),
        40 to listOf("DG467", "PIR", 4),
        41 to listOf("DG457", "GlassBreak", 4),
        42 to listOf("NV780", "PIR", 4),
        43 to listOf("NV35Mx", "PIR", 4),
        44 to listOf("NV780MX", "PIR", 4),
        45 to listOf("NV75MX", "PIR", 4),
        46 to listOf("NV75MW", "PIR", 4),
        49 to listOf("DGP2-ZX1", "ZX1", 2),
        50 to listOf("DGP2-ZC1", "DoorContact", 4),
        51 to listOf("APR3-ZX4", "ZX4", 2),
        52 to listOf("APRZX8", "ZX8", 2),
        53 to listOf("ZX8D", "ZX8", 2),
        54 to listOf("ZX16D", "ZX8", 2),
        55 to listOf("ZX32D", "ZX8", 2),
        59 to listOf("RTX3", "RTX3", 2),
        75 to listOf("PCS300", "PCS", 3),
        110 to listOf("PCS250G", "PCS", 3),
        112 to listOf("IP100", "IP150", 3),
        113 to listOf("IP150", "IP150", 3),
        114 to listOf("IP150+", "IP150", 3),
        115 to listOf("IP160", "IP150", 3),
        120 to listOf("PCS100", "PCS", 3),
        121 to listOf("PCS200", "PCS", 3),
        123 to listOf("PCS250", "PCS", 3),
        124 to listOf("PCS260", "PCS", 3),
        125 to listOf("PCS265C", "PCS", 3),
        130 to listOf("APR3-PRT3", "Noname", 3),
        135 to listOf("APRZX82", "ZX8", 2),
        142 to listOf("RTX3", "RTX3", 2),
        147 to listOf("PGM4", "PGM4", 3),
        148 to listOf("PGM4", "PGM4", 3),
        149 to listOf("PGM82", "PGM8", 3),
        160 to listOf("DGP2-PS17", "PS45", 3),
        162 to listOf("PS25", "PS45", 3),
        163 to listOf("PS45", "PS45", 3),
        176 to listOf("DGP2-ANC", "KeypadLCD", 1),
        210 to listOf("K656", "KeypadLCD", 1),
        212 to listOf("TM40", "KeypadTM", 1),
        213 to listOf("TM50", "KeypadTM", 1),
        214 to listOf("K641+", "KeypadLCD", 1),
        215 to listOf("TM70", "KeypadTM", 1),
        225 to listOf("HD78", "PIR", 4),
        226 to listOf("HD88", "PIR", 4),
    )
}
