#!/bin/sh
# Ellarel Tools sample command
echo "Ellarel Tools 2026.1.1"
