#!/bin/sh
# Sample script update: runs with sh on the device.
echo "sample script update 2 ran"
