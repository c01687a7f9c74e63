width:32
height:48
offsetX:10
offsetY:22
actions:1
action0:0,1,2,3,0,1,2,3
