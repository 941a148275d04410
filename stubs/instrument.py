#!/usr/bin/env python3
"""Stand-in for the serial instruments the program drives (a real device can't be had here).

Run behind socat, which gives it a pseudo-terminal linked at /dev/ttyUSB<n> (see start-instrument):
    python3 instrument.py KIND MODEL
It reads one command per line on stdin and writes each reply line, ended by "\\n", to stdout.
KIND is one of: lcr (LCR meter), hipot (hipot tester), milliohm (milliohm meter), source (DC bias current source).

Every kind:
    *IDN?                 -> "<maker>,<MODEL>,<serial>,<version>"; MODEL as given on the command line
    <HEADER> <value>      -> no reply; the value is kept
    <HEADER>?             -> the kept value of <HEADER>, or the kind's default for it
Kind lcr (a simulated part: a capacitor for the C functions, an inductor with a winding resistance otherwise):
    FUNC:IMP <code>       -> no reply; sets the function (cpd, lsq, dcr ...)
    FUNC:IMP?             -> the function code, e.g. cpd
    FREQ <Hz>, FREQ?      -> test frequency (default 1000)
    VOLT <V>, VOLT?       -> test level (default 1)
    FUNC:IMP:RANG <AUTO|ohms>, FUNC:IMP:RANG? -> range (default AUTO)
    APER <FAST|MED|SLOW>, APER? -> speed; the query answers "<speed>,<averaging>" (default MED,1);
                             readings keep 4 significant digits at FAST, 6 otherwise
    CORR:OPEN / CORR:SHOR -> no reply; runs the open / short correction. The fixture adds 5 pF in parallel
                             and 0.05 ohm in series to the part; each is removed once its correction ran
                             and CORR:OPEN:STAT ON / CORR:SHOR:STAT ON is set. CORR:LENG, CORR:MEST ... are kept.
    BIAS:VOLT <V>, BIAS:STAT ON|OFF (and their queries) -> internal bias voltage; while ON it lowers the capacitance
    TRIG, TRIG:SOUR ..., DISP:PAGE ..., CORR:..., COMP:MODE ..., COMP:STAT ... -> no reply
    COMP:BIN<n> <lo>,<hi> -> no reply; absolute limits of bin n (1-9) for the primary value A (dcr: R)
    COMP:BIN:CLE          -> no reply; clears all bin limits
    *TRG, FETC?           -> "<A>,<B>,<status>,<bin>" (dcr: "<R>,<status>,<bin>"), e.g. +1.00000E-07,+1.25664E-03,+0,+1
                             The bin is the lowest bin whose limits hold A, +0 (OUT) if none does, +1 when no limits are set.
Kind source:
    PARA:CURR <A>         -> no reply; sets the output current
    *STA / *STO           -> no reply; output on / off
Kind hipot (a simulated insulation: 500 MOhm in parallel with 2 nF between scanner channels CH1 and CH2):
    :ALLSET3 f,v,hi,lo,t,rise,fall,freq,0,0,0,0 -> no reply; f function (1 AC, 2 DC, 3 IR), v test voltage in V,
                             hi/lo limits (nA for AC/DC, kOhm for IR; kept only), t/rise/fall in 0.1 s, freq in Hz (AC)
    :CHAN CH1=HIGH,CH2=LOW,...,CH8=OPEN -> no reply; the scanner setup. The part is connected when no channel is
                             HIGH or LOW (front terminals) or when CH1 and CH2 are HIGH and LOW; else it is open
    :START / :STOP        -> no reply; starts the test (ramp up over rise, hold for t, ramp down over fall) / ends it
    :MEAS?                -> "<phase>,<voltage V>,<current A | resistance Ohm for IR>", phase IDLE, RISE, TEST, FALL
                             or END, e.g. TEST,+1.00000E+03,+6.28319E-04
The source and the lcr kinds share the source's state through the file named by STAND_IN_STATE
(default /tmp/stmeter-stand-in.state): while the source is on, the inductor's inductance falls with its current.
Kind milliohm (a simulated copper resistor, 12.345 mOhm at 20 degC, whose temperature drifts around 23.5 degC):
    FUNC <code>           -> no reply; sets the function: R, RT, T, LPR, LPRT (LP = low power, same part)
    FUNC?                 -> the function code, e.g. RT (default R)
    TRIG:SOUR ..., DISP:PAGE ... -> no reply
    *TRG, FETC?           -> the reading of the function: "<R>" (R, LPR), "<R>,<T>" (RT, LPRT) or "<T>" (T),
                             e.g. +1.23450E-02,+2.35000E+01 (R in ohm, T in degC to 0.1)
"""
import cmath
import json
import math
import os
import re
import sys
import time

STATE_FILE = os.environ.get("STAND_IN_STATE", "/tmp/stmeter-stand-in.state")


def fmt(value):
    """Number in the instrument's format, e.g. +1.00000E-09."""
    return "%+.5E" % value


def read_shared():
    try:
        with open(STATE_FILE) as f:
            return json.load(f)
    except (OSError, ValueError):
        return {}


def write_shared(state):
    with open(STATE_FILE + ".tmp", "w") as f:
        json.dump(state, f)
    os.replace(STATE_FILE + ".tmp", STATE_FILE)


class Instrument:
    maker = "STAND-IN"
    defaults = {}

    def __init__(self, model):
        self.model = model
        self.settings = dict(self.defaults)

    def handle(self, line):
        """Returns the reply line, or None for a command that gets no reply."""
        if line.upper() == "*IDN?":
            return "%s,%s,0,1.0" % (self.maker, self.model)
        special = self.command(line)
        if special is not False:
            return special
        if line.endswith("?"):
            return str(self.settings.get(line[:-1].strip().upper(), "0"))
        header, _, value = line.partition(" ")
        self.settings[header.upper()] = value.strip()
        return None

    def command(self, line):
        """Kind-specific commands; False means 'not mine'."""
        return False


class Lcr(Instrument):
    defaults = {"FUNC:IMP": "cpd", "FREQ": "1000", "VOLT": "1", "FUNC:IMP:RANG": "AUTO", "BIAS:VOLT": "0", "APER": "MED,1"}
    capacitance, esr = 100e-9, 0.2
    stray_capacitance, lead_resistance = 5e-12, 0.05
    inductance, winding_r, saturation_current = 1e-3, 2.0, 2.0

    def impedance(self, function):
        w = 2 * math.pi * float(self.settings["FREQ"])
        if function.startswith("c"):
            return complex(self.esr, -1 / (w * self.biased_capacitance()))
        source = read_shared()
        current = source.get("current", 0.0) if source.get("on") else 0.0
        inductance = self.inductance / (1 + (current / self.saturation_current) ** 2)
        return complex(self.winding_r, w * inductance)

    def biased_capacitance(self):
        """The part is a ceramic capacitor: its capacitance falls with the bias voltage."""
        on = self.settings.get("BIAS:STAT", "OFF").upper() in ("ON", "1")
        volt = float(self.settings.get("BIAS:VOLT", "0")) if on else 0.0
        return self.capacitance / (1 + (volt / 2.0) ** 2)

    def measure(self):
        function = self.settings["FUNC:IMP"]
        w = 2 * math.pi * float(self.settings["FREQ"])
        z = self.impedance(function) + (0 if self.corrected("SHOR") else self.lead_resistance)
        y = 1 / z + (0 if self.corrected("OPEN") else complex(0, w * self.stray_capacitance))
        z = 1 / y
        d = z.real / abs(z.imag) if z.imag else 0.0
        q = 1 / d if d else 0.0
        values = {
            "cpd": (y.imag / w, d), "cpq": (y.imag / w, q), "cpg": (y.imag / w, y.real),
            "cprp": (y.imag / w, 1 / y.real if y.real else 0.0),
            "csd": (-1 / (w * z.imag), d), "csq": (-1 / (w * z.imag), q), "csrs": (-1 / (w * z.imag), z.real),
            "lpq": (-1 / (w * y.imag), q), "lpd": (-1 / (w * y.imag), d), "lpg": (-1 / (w * y.imag), y.real),
            "lprp": (-1 / (w * y.imag), 1 / y.real if y.real else 0.0),
            "lsq": (z.imag / w, q), "lsd": (z.imag / w, d), "lsrs": (z.imag / w, z.real),
            "ztd": (abs(z), math.degrees(cmath.phase(z))), "ztr": (abs(z), cmath.phase(z)),
            "rx": (z.real, z.imag), "rsq": (z.real, q), "rpq": (1 / y.real if y.real else 0.0, q), "gb": (y.real, y.imag),
            "ytd": (abs(y), math.degrees(cmath.phase(y))), "ytr": (abs(y), cmath.phase(y)),
        }
        if function == "dcr":
            return "%s,+0,%s" % (fmt(self.winding_r), self.bin(self.winding_r))
        a, b = map(self.resolution, values.get(function, (z.imag / w, z.real)))
        return "%s,%s,+0,%s" % (fmt(a), fmt(b), self.bin(a))

    def __init__(self, model):
        super().__init__(model)
        self.bins = {}

    def resolution(self, value):
        digits = 4 if self.settings.get("APER", "MED").upper().startswith("FAST") else 6
        return float("%.*E" % (digits - 1, value))

    def bin(self, value):
        if not self.bins:
            return "+1"
        inside = [n for n, (low, high) in sorted(self.bins.items()) if low <= value <= high]
        return "+%d" % inside[0] if inside else "+0"

    def corrected(self, kind):
        return self.settings.get("CORR:%s:DONE" % kind) and self.settings.get("CORR:%s:STAT" % kind, "").upper() == "ON"

    def command(self, line):
        upper = line.upper()
        if upper.startswith("FUNC:IMP "):
            self.settings["FUNC:IMP"] = line.split(" ", 1)[1].strip().lower()
            return None
        if upper in ("*TRG", "FETC?"):
            return self.measure()
        if upper == "TRIG":
            return None
        if upper in ("CORR:OPEN", "CORR:SHOR"):
            self.settings[upper + ":DONE"] = True
            return None
        if upper == "COMP:BIN:CLE":
            self.bins = {}
            return None
        limits = re.fullmatch(r"COMP:BIN([1-9]) *([^,]+),(.+)", upper)
        if limits:
            try:
                self.bins[int(limits.group(1))] = (float(limits.group(2)), float(limits.group(3)))
            except ValueError:
                pass
            return None
        return False


class Source(Instrument):
    defaults = {"PARA:CURR": "0"}

    def command(self, line):
        upper = line.upper()
        if upper.startswith("PARA:CURR "):
            self.settings["PARA:CURR"] = line.split(" ", 1)[1].strip()
            self.share()
            return None
        if upper in ("*STA", "*STO"):
            self.settings["ON"] = upper == "*STA"
            self.share()
            return None
        return False

    def share(self):
        write_shared({"current": float(self.settings["PARA:CURR"]), "on": bool(self.settings.get("ON"))})


class Hipot(Instrument):
    resistance, capacitance, stray = 500e6, 2e-9, 1e12
    setup = [1, 0, 0, 0, 0, 0, 0, 50]
    channels, started = {}, None

    def state(self):
        """Phase, voltage and its slope (V/s) at this moment of the running test."""
        function, volt, _, _, dwell, rise, fall, _ = self.setup
        dwell, rise, fall = dwell / 10, rise / 10, fall / 10
        t = time.monotonic() - self.started if self.started is not None else -1
        if t < 0:
            return "IDLE", 0.0, 0.0
        if t < rise:
            return "RISE", volt * t / rise, volt / rise
        if t < rise + dwell:
            return "TEST", float(volt), 0.0
        if t < rise + dwell + fall:
            return "FALL", volt * (1 - (t - rise - dwell) / fall), -volt / fall
        return "END", 0.0, 0.0

    def measure(self):
        phase, volt, slope = self.state()
        modes = [self.channels.get("CH%d" % n, "OPEN") for n in range(1, 9)]
        connected = modes.count("OPEN") == 8 or {modes[0], modes[1]} == {"HIGH", "LOW"}
        r, c = (self.resistance, self.capacitance) if connected else (self.stray, 0.0)
        if self.setup[0] == 1:
            current = volt * abs(complex(1 / r, 2 * math.pi * self.setup[7] * c))
        else:
            current = volt / r + c * abs(slope)
        if self.setup[0] == 3:
            return "%s,%s,%s" % (phase, fmt(volt), fmt(volt / current if current else 0.0))
        return "%s,%s,%s" % (phase, fmt(volt), fmt(current))

    def command(self, line):
        upper = line.upper()
        if upper.startswith(":ALLSET3 "):
            self.setup = [int(x) for x in line.split(" ", 1)[1].split(",")][:8]
            return None
        if upper.startswith(":CHAN "):
            self.channels = dict(p.split("=") for p in upper.split(" ", 1)[1].split(","))
            return None
        if upper in (":START", ":STOP"):
            self.started = time.monotonic() if upper == ":START" else -1e9
            return None
        if upper == ":MEAS?":
            return self.measure()
        return False


class Milliohm(Instrument):
    defaults = {"FUNC": "R"}
    r20, alpha = 12.345e-3, 0.00393
    start = time.monotonic()

    def measure(self):
        t = 23.5 + 1.5 * math.sin((time.monotonic() - self.start) / 10)
        r = self.r20 * (1 + self.alpha * (t - 20))
        t = round(t, 1)
        values = {"R": (r,), "LPR": (r,), "RT": (r, t), "LPRT": (r, t), "T": (t,)}
        return ",".join(fmt(v) for v in values.get(self.settings["FUNC"], (r,)))

    def command(self, line):
        upper = line.upper()
        if upper.startswith("FUNC "):
            self.settings["FUNC"] = upper.split(" ", 1)[1].strip()
            return None
        if upper in ("*TRG", "FETC?"):
            return self.measure()
        return False


KINDS = {"lcr": Lcr, "hipot": Hipot, "milliohm": Milliohm, "source": Source}


def main():
    kind, model = sys.argv[1], sys.argv[2]
    instrument = KINDS[kind](model)
    if kind == "source":
        instrument.share()
    for raw in sys.stdin.buffer:
        line = raw.decode("latin-1").strip()
        if not line:
            continue
        reply = instrument.handle(line)
        if reply is not None:
            sys.stdout.write(reply + "\n")
            sys.stdout.flush()


if __name__ == "__main__":
    main()
