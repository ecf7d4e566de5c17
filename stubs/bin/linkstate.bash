#!/bin/bash
# Stands in for the card's own linkstate.bash (LINK STATE of the Densite menu, 005's IPStatusHandler): prints this
# machine's network link on one line, as the card's script does for the card: the first interface other than loopback,
# its state and, when the kernel gives it, its speed in Mb/s (e.g. "eth0 up 1000").
for dev in /sys/class/net/*; do
  [ "$(cat "$dev/type" 2>/dev/null)" = 772 ] && continue
  speed=$(cat "$dev/speed" 2>/dev/null)
  [ "$speed" -gt 0 ] 2>/dev/null || speed=
  printf '%s %s%s' "${dev##*/}" "$(cat "$dev/operstate")" "${speed:+ $speed}"
  exit 0
done
