#!/bin/sh
# Post-install step of the sample image: records that it ran.
echo "set up in $1" > "$1/setup.done"
